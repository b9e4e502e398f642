package wt.translate;

/**
 * A master that holds the translation info shared by all its iterations.
 */
public interface MasterTranslatable extends Translatable {
}
