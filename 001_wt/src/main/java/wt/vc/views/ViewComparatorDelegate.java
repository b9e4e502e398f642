package wt.vc.views;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders views as the view service lists them: by sort id, then by name. Looked up as a
 * service, so another ordering can be registered in its place.
 */
public class ViewComparatorDelegate implements Comparator<View>, Serializable {

    static final long serialVersionUID = 1;

    public int compare(View v1, View v2) {
        // Sort ids are compared with < rather than subtracted, so no overflow can flip the sign.
        if (v1.getSortId() != v2.getSortId())
            return v1.getSortId() < v2.getSortId() ? -1 : 1;
        // String.valueOf turns a null name into the text "null", so an unnamed view sorts as that
        // text instead of failing.
        return String.valueOf(v1.getName()).compareTo(String.valueOf(v2.getName()));
    }
}
