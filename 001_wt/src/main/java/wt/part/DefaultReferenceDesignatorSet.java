/*
 * Keeps an ordered list of reference designators and converts between that list and a compact text
 * form. parse splits text on commas that are not inside brackets, and addElement turns each piece
 * into one bracketed designator, a numeric range expanded into single designators, or a plain
 * designator; addAll adds values as they are, without parsing.
 * getConsolidatedReferenceDesignatorsForEditing goes the other way, folding runs of three or more
 * consecutive numbers into ranges and bracketing designators that hold a comma or dash.
 * getExpandedReferenceDesignators returns a copy of the list.
 */
package wt.part;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reference designators written with a sequence delimiter (","), ranges of designators that share
 * a prefix and differ in their trailing number ("R1-R3"), and escapes ("[A-B]") for a designator
 * that holds a delimiter itself.
 */
public class DefaultReferenceDesignatorSet implements ReferenceDesignatorSet {

	/**
	 * A prefix followed by a trailing run of digits; with matches() the whole designator must end
	 * in digits, so "R12" gives prefix "R" and number "12", while "C1A" does not match.
	 */
	private static final Pattern NUMBERED = Pattern.compile("(.*?)(\\d+)");

	/**
	 * Keeps insertion order and allows duplicates.
	 */
	private final List<String> designators = new ArrayList<String>();

	public String getBeginEscapeDelimiter() {
		return "[";
	}

	public String getEndEscapeDelimiter() {
		return "]";
	}

	public String getRangeDelimiter() {
		return "-";
	}

	public String getSequenceDelimiter() {
		return ",";
	}

	/**
	 * Each non-blank value is trimmed and added as one designator without parsing, so any comma or
	 * dash in it is kept as text.
	 */
	void addAll(List<String> values) {
		for (String value : values)
			if (value != null && value.trim().length() > 0)
				designators.add(value.trim());
	}

	/** Reads the compact form: each element is an escaped designator, a range or a designator. */
	void parse(String value) {
		// A null value adds nothing, and so does an empty one, because addElement drops blank
		// elements.
		if (value == null)
			return;
		// Only the first character of each delimiter is used for splitting.
		char begin = getBeginEscapeDelimiter().charAt(0), end = getEndEscapeDelimiter().charAt(0);
		char sequence = getSequenceDelimiter().charAt(0);
		StringBuilder element = new StringBuilder();
		boolean escaped = false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The bracket state is updated before the comma test, so the comma in "[A,B]" stays in
			// the element; the brackets stay too, so addElement can recognise the escape. Brackets
			// do not nest: the first "]" ends the escape.
			if (c == begin && !escaped)
				escaped = true;
			else if (c == end && escaped)
				escaped = false;
			if (c == sequence && !escaped) {
				addElement(element.toString());
				element.setLength(0);
			} else {
				element.append(c);
			}
		}
		// Flushes the last element, since the text has no trailing comma: "R1,R2" adds "R1" inside
		// the loop and "R2" here.
		addElement(element.toString());
	}

	private void addElement(String element) {
		element = element.trim();
		if (element.length() == 0)
			return;
		// A bracketed element loses only its outer brackets and is never range-expanded: "[A-B]"
		// adds "A-B".
		if (element.startsWith(getBeginEscapeDelimiter()) && element.endsWith(getEndEscapeDelimiter())) {
			designators.add(element.substring(1, element.length() - 1));
			return;
		}
		// A dash at position 0 does not start a range.
		int dash = element.indexOf(getRangeDelimiter());
		if (dash > 0) {
			// Both sides must be a prefix plus digits with the same prefix: "R1-R3" adds R1, R2,
			// R3. The numbers are parsed as longs, so "R01-R03" also adds R1, R2, R3.
			Matcher from = NUMBERED.matcher(element.substring(0, dash).trim());
			Matcher to = NUMBERED.matcher(element.substring(dash + 1).trim());
			if (from.matches() && to.matches() && from.group(1).equals(to.group(1))) {
				long first = Long.parseLong(from.group(2)), last = Long.parseLong(to.group(2));
				for (long n = first; n <= last; n++)
					designators.add(from.group(1) + n);
				// When first > last, as in "R5-R3", the loop adds nothing and the element falls
				// through to be added as the literal "R5-R3". Sides that do not match are also
				// added literally.
				if (first <= last)
					return;
			}
		}
		designators.add(element);
	}

	public List<String> getExpandedReferenceDesignators() {
		return new ArrayList<String>(designators);
	}

	/**
	 * Walks the list once; for each start i it extends j while the entries keep the same prefix
	 * and consecutive numbers, then writes either a range or the entries one by one.
	 */
	public String getConsolidatedReferenceDesignatorsForEditing() {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < designators.size()) {
			String first = designators.get(i);
			int j = i;
			Matcher m = NUMBERED.matcher(first);
			// A number with a leading zero is never folded, because parse would expand the range
			// back without the zero. A prefix that would need brackets is never folded either,
			// because bracketed elements are not range-expanded.
			if (m.matches() && !m.group(2).startsWith("0") && escape(m.group(1)).equals(m.group(1))) {
				long n = Long.parseLong(m.group(2));
				// The entry at position j+1 must carry number n + (j+1-i): for R1, R2, R3, C1
				// starting at R1, j stops two places later.
				while (j + 1 < designators.size() && designators.get(j + 1).equals(m.group(1) + (n + j + 1 - i)))
					j++;
			}
			if (result.length() > 0)
				result.append(getSequenceDelimiter());
			// Only runs of three or more become a range, so R1, R2, R3, C1 gives "R1-R3,C1" while
			// R1, R2 gives "R1,R2".
			if (j - i >= 2) {
				result.append(first).append(getRangeDelimiter()).append(designators.get(j));
			} else {
				for (int k = i; k <= j; k++) {
					if (k > i)
						result.append(getSequenceDelimiter());
					result.append(escape(designators.get(k)));
				}
			}
			i = j + 1;
		}
		return result.toString();
	}

	/**
	 * Brackets a designator that holds a dash or comma, so that parse reads it back as one
	 * designator rather than as a range or two entries.
	 */
	private String escape(String designator) {
		if (designator.contains(getRangeDelimiter()) || designator.contains(getSequenceDelimiter()))
			return getBeginEscapeDelimiter() + designator + getEndEscapeDelimiter();
		return designator;
	}
}
