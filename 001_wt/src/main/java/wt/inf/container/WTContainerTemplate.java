package wt.inf.container;

import wt.fc.Persistable;

/**
 * A template from which containers are created: it gives their initial team, folders, policies
 * and settings.
 */
public interface WTContainerTemplate extends Persistable {

    /**
     * The template's name; its form and uniqueness are left to the implementing class.
     */
    String getName();
}
