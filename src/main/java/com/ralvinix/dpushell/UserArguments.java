/*
 * Mutable holder for the options the shell is started with: one script path, an ordered list of
 * include paths, macro constants, variables, and an optional service host name and HTTP port. Each
 * list only grows through its add method, and its getter returns a read-only view of that same
 * list. Unset scalar values stay null.
 */
package com.ralvinix.dpushell;

import com.ralvinix.toolchain.CppConstant;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class UserArguments {

    private Path pathToScriptFile = null;
    void setPathToScriptFile(Path path) { pathToScriptFile = path; }
    Path getPathToScriptFile() { return pathToScriptFile; }

    private final List<String> includePaths = new ArrayList<>();
    void addIncludePath(String path) { includePaths.add(path); }
    /**
     * The view wraps the live list, so paths added after this call still show up through it, while
     * callers cannot modify it themselves.
     */
    List<String> includePaths() { return Collections.unmodifiableList(includePaths); }

    private final List<CppConstant> macroConstants = new ArrayList<>();
    void addMacro(CppConstant macro) { macroConstants.add(macro); }
    List<CppConstant> macroConstants() { return Collections.unmodifiableList(macroConstants); }

    private final List<CppConstant> variables = new ArrayList<>();
    void addVariable(CppConstant variable) { variables.add(variable); }
    List<CppConstant> variables() { return Collections.unmodifiableList(variables); }

    private String serviceHostName = null;
    void setServiceHostName(String hostName) { serviceHostName = hostName; }
    String getServiceHostNameOrNull() { return serviceHostName; }

    /**
     * Boxed Integer so that null can mean no port was given, which primitive int could not
     * express.
     */
    private Integer serviceHttpPort = null;
    void setServiceHttpPort(int httpPort) { serviceHttpPort = httpPort; }
    Integer getServiceHttpPortOrNull() { return serviceHttpPort; }

} // class UserArguments
