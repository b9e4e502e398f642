package wt.note;

/**
 * An object that notes can be attached to.
 */
public interface NoteHolder {
}
