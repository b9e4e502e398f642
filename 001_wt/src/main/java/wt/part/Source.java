/*
 * Enumerated make-or-buy source of a part; values defined in SourceRB.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public final class Source extends _Source {

	private static final long serialVersionUID = 1L;

}
