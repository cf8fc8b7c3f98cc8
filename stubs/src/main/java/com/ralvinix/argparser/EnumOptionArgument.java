// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): one word naming a constant of an enum.
package com.ralvinix.argparser;

import java.util.Arrays;
import java.util.stream.Collectors;

public class EnumOptionArgument<E extends Enum<E>> extends OptionArgument {

    private final Class<E> enumClass;

    private EnumOptionArgument(String name, Class<E> enumClass) {
        super(name, false);
        this.enumClass = enumClass;
    }

    public static <E extends Enum<E>> EnumOptionArgument<E> oneOfCalled(String name, Class<E> enumClass) {
        return new EnumOptionArgument<>(name, enumClass);
    }

    private String choices() {
        return Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).collect(Collectors.joining("|"));
    }

    @Override
    String describe(String help) {
        return super.describe(help).replace("%B", choices());
    }

    @Override
    Object convert(String word) {
        for (E each : enumClass.getEnumConstants()) {
            if (each.name().equals(word)) {
                return each;
            }
        }
        throw new IllegalArgumentException(usageName + " must be one of " + choices() + ", not '" + word + "'");
    }
}
