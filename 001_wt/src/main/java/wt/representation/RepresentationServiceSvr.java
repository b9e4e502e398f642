package wt.representation;

/**
 * The server-side face of the representation service. It adds nothing callable from clients.
 */
public interface RepresentationServiceSvr {
}
