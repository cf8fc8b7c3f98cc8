// Stand-in for the maker's DPU service entities: a function of a program, its file, its instructions and the
// names of its local variables.
package com.ralvinix.dpuservice.commons.entity.debugger;

import java.util.List;

public record FunctionInfo(String name,
                           String file,
                           int startingPc,
                           int endingPc,
                           int afterProloguePc,
                           List<String> locals) {}
