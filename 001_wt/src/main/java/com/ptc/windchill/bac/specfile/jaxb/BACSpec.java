/*
 * Holds two sections, preference and workflow process template. Each stays null until its setter
 * is called, because these getters do not create the object on first use.
 */
package com.ptc.windchill.bac.specfile.jaxb;

/**
 * A BAC spec file: what to collect, by category.
 */
public class BACSpec {

    protected Preference preference;

    protected WorkflowProcessTemplate workflowProcessTemplate;

    public Preference getPreference() {
        return preference;
    }

    public void setPreference(Preference value) {
        this.preference = value;
    }

    public WorkflowProcessTemplate getWorkflowProcessTemplate() {
        return workflowProcessTemplate;
    }

    public void setWorkflowProcessTemplate(WorkflowProcessTemplate value) {
        this.workflowProcessTemplate = value;
    }
}
