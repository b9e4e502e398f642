package com.ptc.windchill.bac.specfile.jaxb;

/**
 * The kinds of application containers a BAC spec file can name, with the class of each (none for
 * a program, which is found by name alone).
 */
public enum ContainerType {

    PRODUCT("wt.pdmlink.PDMLinkProduct"),
    PROJECT("wt.projmgmt.admin.Project2"),
    /**
     * A null class name, so code that loads the class must handle PROGRAM separately.
     */
    PROGRAM(null),
    LIBRARY("wt.inf.library.WTLibrary");

    private final String containerClassName;

    ContainerType(String containerClassName) {
        this.containerClassName = containerClassName;
    }

    /**
     * Null for PROGRAM; check before loading a class from it.
     */
    public String getContainerClassName() {
        return containerClassName;
    }
}
