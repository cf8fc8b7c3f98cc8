// Stand-in for the maker's DPU toolchain library: a preprocessor constant, `name[=value]`.
package com.ralvinix.toolchain;

public final class CppConstant {
    private final String name;
    private final String value;

    private CppConstant(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static CppConstant valueOf(String definition) {
        int equalIndex = definition.indexOf('=');
        if (equalIndex == -1) {
            return new CppConstant(definition, null);
        }
        return new CppConstant(definition.substring(0, equalIndex), definition.substring(equalIndex + 1));
    }

    public static Builder aMacro() { return new Builder(); }

    public static final class Builder {
        private String name;

        public Builder called(String name) {
            this.name = name;
            return this;
        }

        public CppConstant setTo(int value) { return new CppConstant(name, Integer.toString(value)); }
    }

    public String name() { return name; }

    /** @return the value, or null when the constant is defined without one */
    public String value() { return value; }

    @Override
    public String toString() { return value == null ? name : name + "=" + value; }
}
