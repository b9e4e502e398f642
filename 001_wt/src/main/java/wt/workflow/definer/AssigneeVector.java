package wt.workflow.definer;

import java.util.Vector;
import wt.pom.DatastoreException;

import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfCompletionPolicy;
import wt.workflow.work.WfCompletionType;

/**
 * A list of workflow assignees of one kind, as an assigned activity template keeps them. Its
 * string form, what is stored, is one entry per assignee separated by commas, each entry giving
 * the assignee's identifier, whether it is required, and its completion policy:
 * "identifier;required;policy;value".
 */
abstract class AssigneeVector extends Vector {
    static final long serialVersionUID = 1;

    AssigneeVector() {
    }

    /**
     * Reads the string form; null or empty gives an empty list. An entry that names no valid
     * assignee fails the read as a DatastoreException.
     */
    AssigneeVector(String form) throws DatastoreException {
        // Null gives an empty list; an empty string splits into one blank entry, which is skipped
        // below.
        if (form == null) {
            return;
        }
        // Entries are separated by commas and fields by semicolons, so an identifier containing
        // either one is not read back whole.
        String[] entries = form.split(",");
        try {
            for (int i = 0; i < entries.length; i++) {
                // Blank entries are skipped; for example, a trailing comma after the last entry
                // adds no assignee.
                if (entries[i].trim().length() == 0) {
                    continue;
                }
                // The limit of -1 keeps trailing empty fields, so "id;true;;0" gives four fields
                // with the third empty.
                String[] fields = entries[i].split(";", -1);
                WfAssignee assignee = newAssignee(fields[0]);
                // Without a required field, the assignee keeps its default. parseBoolean gives
                // false for anything but "true", ignoring case.
                if (fields.length > 1) {
                    assignee.setRequired(Boolean.parseBoolean(fields[1]));
                }
                // A policy needs both a name and a value; an empty name means no policy, which is
                // how toString writes a missing one.
                if (fields.length > 3 && fields[2].length() > 0) {
                    WfCompletionPolicy policy = new WfCompletionPolicy();
                    policy.setName(WfCompletionType.toWfCompletionType(fields[2]));
                    policy.setValue(Integer.parseInt(fields[3]));
                    assignee.setCompletionPolicy(policy);
                }
                addElement(assignee);
            }
        } catch (WTInvalidParameterException e) {
            // An invalid parameter leaves as a runtime exception, while veto and service failures
            // become DatastoreException.
            throw new WTRuntimeException(e);
        } catch (WTPropertyVetoException e) {
            throw new DatastoreException(e);
        } catch (WTException e) {
            throw new DatastoreException(e);
        }
    }

    /**
     * Makes the assignee of this list's kind named by the identifier.
     */
    abstract WfAssignee newAssignee(String identifier) throws WTException, WTPropertyVetoException;

    /**
     * Returns the entry of an element that is not yet an assignee (as a role before it is
     * wrapped); it is read back as an assignee.
     */
    String formOf(Object element) {
        return String.valueOf(element);
    }

    /**
     * Synchronized like Vector's own methods, so the form comes from one consistent state of the
     * list.
     */
    public synchronized String toString() {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (form.length() > 0) {
                form.append(',');
            }
            // An element that is not yet an assignee is written through formOf and read back as an
            // assignee by newAssignee.
            if (!(elementAt(i) instanceof WfAssignee)) {
                form.append(formOf(elementAt(i)));
                continue;
            }
            WfAssignee assignee = (WfAssignee) elementAt(i);
            WfCompletionPolicy policy = assignee.getCompletionPolicy();
            // For example, a required assignee with no policy is written as "id;true;;0", and the
            // reader gives it back with no policy because the third field is empty.
            form.append(assignee.getIdentifier()).append(';').append(assignee.isRequired()).append(';')
                .append((policy == null || policy.getName() == null) ? "" : policy.getName().toString()).append(';')
                .append((policy == null) ? 0 : policy.getValue());
        }
        return form.toString();
    }
}
