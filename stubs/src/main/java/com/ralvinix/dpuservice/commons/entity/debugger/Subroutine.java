// Stand-in for the maker's DPU service entities: the type of a function, its return type and parameter types.
package com.ralvinix.dpuservice.commons.entity.debugger;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class Subroutine extends Type {
    private Integer returnType;
    private List<Integer> parameters = List.of();

    @Override
    public String name(Map<Integer, Type> types) {
        return nameOf(returnType, types) + " " + parameterList(types);
    }

    String pointerName(Map<Integer, Type> types) {
        return nameOf(returnType, types) + " (*)" + parameterList(types);
    }

    private String parameterList(Map<Integer, Type> types) {
        StringJoiner joiner = new StringJoiner(", ", "(", ")");
        parameters.forEach(eachParameter -> joiner.add(nameOf(eachParameter, types)));
        return joiner.toString();
    }
}
