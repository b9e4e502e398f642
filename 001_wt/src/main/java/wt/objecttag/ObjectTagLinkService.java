package wt.objecttag;

/**
 * A service that keeps the tag links of one kind of tag; when a tagged object is copied, its tag
 * links are copied to the copy.
 */
public interface ObjectTagLinkService {
}
