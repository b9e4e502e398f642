package wt.content;

/**
 * An object that holds content items (files, URLs).
 */
public interface ContentHolder extends wt.fc.Persistable {
}
