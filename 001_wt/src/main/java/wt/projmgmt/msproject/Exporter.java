package wt.projmgmt.msproject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import wt.fc.EnumeratedType;
import wt.fc.Persistable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.CurrencyRate;
import wt.projmgmt.resource.Work;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfContainer;

/* Utility class used to write MS Project XML */
public abstract class Exporter
{
  /**** STATIC INITIALIZERS ****/

  // XML encoding strings
  private static final String
    LT   = "&lt;",  // "<"
    GT   = "&gt;",  // ">"
    AMP  = "&amp;", // "&"
    QUOT = "&quot;",// "\""
    APOS = "&apos;";// "'"

  // base name of localizable resource bundle
  private static final String RESOURCE = "wt.projmgmt.msproject.msprojectResource";


  /**** INSTANCE VARIABLES ****/

  // The writer to use for output.
  private final PrintWriter writer;

  // The ImportExportInfo being used for export
  private ImportExportInfo info;


  /**
   * Create an Exporter from the given OutputStream
   *
   * @param  out       the OutputStream to write to
   * @param  info      the ImportExportInfo being used for the export
   **/
  public Exporter(OutputStream out, ImportExportInfo info)
    throws UnsupportedEncodingException
  {
    // The info is kept before the writer is built because the encoding it supplies is used both
    // for the stream and, later, for the XML header, so the two always agree.
    this.info = info;

    if (Constants.VERBOSE)
      System.out.println("Create exporter with encoding: " +
                         info.getEncoding());

    // create the buffered writer for this stream
    this.writer = new PrintWriter(
      new OutputStreamWriter(out, info.getEncoding()));
  }


  /**
   * Utility method to return the class member <CODE>info</CODE>.
   * @return  the current ImportExportInfo
   **/
  protected final ImportExportInfo getInfo()
  {
    return this.info;
  }

  /**
   * Generates XML for the given container.  Implemented by subclasses.
   *
   * @param  container   the container to generate XML for
   *
   * @exception   wt.util.WTException
   * @exception   IOException  if output can't be written
   **/
  public abstract void export(WfContainer container)
    throws WTException, IOException;


  /**
   * Flush and close the internal writer of this Exporter.
   **/
  public final void close()
  {
    // Flushing first pushes any buffered text through the encoder before the underlying stream is
    // closed.
    writer.flush();
    writer.close();
  }


  //**************** Export Methods ****************//

  // Maps object ids to Longs. Used to determine if we have already
  // exported a given object and the unique ID assigned to it.
  private final Map uidCache = new HashMap();

  // The next available unique ID to assign
  private long nextUID = 1;

  /**
   * Write the Unique ID for the given Persistable (type object passed in).
   * If the element hasn't yet been assigned a Unique ID, do that now. If
   * MS Project cannot import the assigned UID, throw an exception.
   *
   * @param   persistable   the Persistable to write out the UID for
   * @param   name      the name of the element to write
   *
   * @exception   WTRuntimeException   if the value won't fit into an MS
   *                                   Project Unique ID
   **/
  public void exportUID(Persistable persistable, String name)
  {
    // Cache keys are the persistable ids, so the same object exported twice gets the same UID and
    // can be cross-referenced elsewhere in the document.
    Long ref = new Long(Utils.getId(persistable));
    Long uid = (Long)this.uidCache.get(ref);

    // A new UID is only consumed on first sight; the limit check sits inside this branch so
    // re-exporting known objects never throws even after the limit is reached.
    if (uid == null)
    {
      // largest Unique ID accepted by MS Project
      if (this.nextUID > 1048000L)
        throw new WTRuntimeException(RESOURCE, "01048000", null);

      // UIDs start at 1 and rise by one per distinct object; after 1048000 objects the next new
      // one throws.
      uid = new Long(nextUID++);
      this.uidCache.put(ref, uid);
    }
    // Writing happens after the cache update, so an exception above leaves no partial element in
    // the output.
    writeElement(name, uid.longValue());
  }

  /**
   * Write the class name of the given Persistable.
   *
   * @param   persistable the Persistable for writing out the class name
   * @param   name      the name of the element to write
   **/
  public void exportClass(Persistable persistable, String name)
  {
    // A null persistable yields only a comment, which is dropped entirely unless pretty printing
    // is on.
    if (persistable != null)
      writeElement(name, persistable.getClass().getName());
    else
      comment(name + " is not defined");
  }

  /**
   * Export the given Ownable's owner.
   *
   * @param   ownable   the Ownable to write out the owner for
   * @param   name      the name of the element to write
   *
   * @exception   wt.util.WTException
   **/
  public void exportOwner(Ownable ownable, String name)
    throws WTException
  {
    // Delegates so an owner is rendered exactly like any other principal, including the null case.
    exportPrincipal(OwnershipHelper.getOwner(ownable), name);
  }


  /**
   * Write the name of the given WTPrincipal
   *
   * @param   wtPrincipal      the WTPrincipal to write out the name for
   * @param   name      the name of the element to write
   *
   * @exception   wt.util.WTException
   **/
  public void exportPrincipal(WTPrincipal wtPrincipal, String name)
    throws WTException
  {
    // A null principal is passed on as a null reference, which ends in the "is null" comment
    // rather than an exception.
    exportPrincipal(wtPrincipal == null ? null
      : WTPrincipalReference.newWTPrincipalReference(wtPrincipal), name);
  }


  /**
   * Write the name of the given WTPrincipalReference
   *
   * @param   reference  the WTPrincipalReference to write out the name for
   * @param   name      the name of the element to write
   **/
  public void exportPrincipal(WTPrincipalReference reference, String name)
  {
    // The full name is written, not an id, so the output carries no link back to the principal
    // object.
    exportString(reference == null ? null : reference.getFullName(), name);
  }


  /**
   * Write the given Currency to the exporter. If the currency is null,
   * a comment will be written instead.
   *
   * @param  currency   the Currency object to write
   * @param  element    the name of the element to write
   **/
  public void exportCurrency(Currency currency, String element)
  {
    // The currency value is scaled by 100, so 12.5 is written as 1250.0.
    if (currency != null)
      writeElement(element, currency.doubleValue() * 100.0);
    else
      comment(element + " is null");
  }


  /**
   * Write the given CurrencyRate to the exporter as a float. If the rate
   * is null, a comment will be written instead.
   *
   * @param  currencyRate   the CurrencyRate to write
   * @param  element        the name to give the element
   **/
  public void exportRate(CurrencyRate currencyRate, String element)
  {
    if (currencyRate != null)
      writeElement(element, currencyRate.doubleValue());
    else
      comment(element + " is null");
  }


  /**
   * Write the given Work to the exporter. If work is null, a comment
   * will be written instead.
   *
   * @param  work     the Work to write
   * @param  element  the name to give the element
   **/
  public void exportWork(Work work, String element)
  {
    // work is in hours; convert to milliseconds
    if (work != null)
      writeElement(element,
        Utils.toXSDDuration((long)(work.doubleValue() * 3.6E06)));
    else
      comment(element + " is not defined");
  }


  /**
   * Write the given date to the exporter. If date is null, a comment
   * will be written instead.
   *
   * @param  dateTime the Date object to write
   * @param  element  the name to give the element
   **/
  public void exportDateTime(Date dateTime, String element)
  {
    // Null dates write a comment instead of an empty element, so the element is simply absent in
    // compact output.
    if (dateTime != null)
    {
      ImportExportInfo info = getInfo();
      // The time zone and whether to print it come from the export settings, so all dates in one
      // document share them.
      writeElement(element, Utils.toXSDDateTime(dateTime, info.getTimeZone(),
                                                info.isIncludeTimeZone()));
    }
    else
      comment(element + " is not defined");
  }


  /**
   * Write the given Timestamp to the exporter. If timestamp is null,
   * a comment will be written instead.
   *
   * @param  timestamp   the Timestamp object to write
   * @param  element     the name to give the element
   **/
  public void exportDateTime(Timestamp timestamp, String element)
  {
    if (timestamp != null)
    {
      ImportExportInfo info = getInfo();
      // Same formatting as the Date overload, so Timestamps and Dates render identically.
      writeElement(element, Utils.toXSDDateTime(timestamp, info.getTimeZone(),
                                                info.isIncludeTimeZone()));
    }
    else
      comment(element + " is not defined");
  }


  /**
   * Write the TimeToElapse of the given TimeToElapse. If timeToElapse
   * is null, a comment will be written instead.
   *
   * @param  timeToElapse the TimeToElapse to write the duration of
   * @param  element      the name to give the element
   **/
  public void exportDuration(TimeToElapse timeToElapse, String element)
  {
    // The elapsed time is taken to be in milliseconds, matching the long overload it forwards to.
    if (timeToElapse != null)
      exportDuration(timeToElapse.getTimeToElapse(), element);
    else
      comment(element + " is not defined");
  }


  /**
   * Write the difference in time between the given dates as an XSD:
   * Duration. If either of the dates are null, a comment will be
   * written instead.
   *
   * @param begin    the Date representing the smaller time
   * @param end      the Date representing the larger time
   * @param element  the name to give this element
   **/
  public void exportDuration(Date begin, Date end, String element)
  {
    // Both ends are required; if either is null no duration is written.
    if (begin != null && end != null)
    {
      long beginTime = begin.getTime();
      long endTime = end.getTime();
      // No ordering check is made, so an end before the begin gives a negative length.
      exportDuration(endTime - beginTime, element);
    }
    else
      comment(element + " is not defined");
  }


  /**
   * Write the given length of time in milliseconds as
   * an XSD:Duration by this Exporter.
   *
   * @param  length   the value in milliseconds to write
   * @param  element  the name to give the element
   **/
  public void exportDuration(long length, String element)
  {
    // All duration overloads end here, so every duration shares one XSD formatting.
    writeElement(element, Utils.toXSDDuration(length));
  }


  /**
   * Write the given EnumeratedType to the exporter using its string form.
   * If enumeratedType is null, a comment will be written instead.
   *
   * @param  enumeratedType  the EnumeratedType to write
   * @param  element  the name to give the element
   **/
  public void exportEnumeratedType(EnumeratedType enumeratedType,
                                   String element)
  {
    // The enumerated value is written through its toString form.
    if (enumeratedType != null)
      writeElement(element, enumeratedType);
    else
      comment(element + " is not defined");
  }


  /**
   * Write the given boolean value as an Integer by this Exporter.
   *
   * @param  boolVal  the value to write
   * @param  element  the name to give the element
   **/
  public void exportBoolean(boolean boolVal, String element)
  {
    // Booleans become "1" or "0" rather than "true"/"false".
    writeElement(element, boolVal);
  }


  /**
   * Write the given int to the exporter.
   *
   * @param  intVal   the value to write
   * @param  element  the name to give the element
   **/
  public final void exportInt(int intVal, String element)
  {
    writeElement(element, intVal);
  }


  /**
   * Write the given double value as a non-negative number. If the
   * provided value is negative, a comment will be written instead.
   *
   * @param  intVal   the value to write
   * @param  element  the name to give the element
   **/
  public void exportNonNegInt(double intVal, String element)
  {
    // Zero is accepted; only negative values are treated as undefined.
    if (intVal >= 0)
      writeElement(element, intVal);
    else
      comment(element + " is undefined");
  }

  /**
   * Write the given double value as a percent. Arguments should be between
   * 0 and 100 inclusive. If the provided value is negative, a comment
   * will be written instead.
   *
   * @param  percent the value to write
   * @param  element the name to give the element
   **/
  public void exportPercent(double percent, String element)
  {
    // The value is divided by 100, so 75 is written as 0.75; values above 100 are not rejected.
    if (percent >= 0)
      writeElement(element, (percent / 100.0));
    else
      comment(element + " is undefined");
  }


  /**
   * Write the given String to the exporter. If string is null, a
   * comment will be written instead.
   *
   * @param  string   the String to write
   * @param  element  the name to give the element
   **/
  public void exportString(String string, String element)
  {
    // Empty strings are still written as an empty element; only null is replaced by a comment.
    if (string != null)
      writeElement(element, string);
    else
      comment(element + " is null");
  }






  //**** XML methods ****//

  // String used for indentation in the XML output.
  private String indent = "";


  /**
   * Write the XML document header to the exporter.
   **/
  public final void writeHeader()
  {
    // The declared encoding is the same one given to the writer in the constructor, keeping header
    // and bytes consistent.
    writer.println("<?xml version=\"1.0\" encoding=\"" + getInfo().getEncoding() + "\"?>");
  }


  /**
   * Write the given String as an XML comment to the exporter. Only
   * writes comments if Constants.EXPORT_PRETTY_PRINT is true.
   *
   * @param  comment  the comment text
   **/
  protected final void comment(String comment)
  {
    // Comments are suppressed in compact mode, so nothing that only produces a comment appears
    // there.
    if (Constants.EXPORT_PRETTY_PRINT)
      writer.println("<!-- " + comment + " -->");
  }


  /**
   * Write an entire element to the exporter. Automatically converts
   * special XML characters in data (like > and <) into their
   * XML equivalents (&gt; and &lt;)
   *
   * @param  element  the tag name of the element
   * @param  data     the value of the element
   **/
  protected final void writeElement(String element, String data)
  {
    // The capacity is an estimate for two tag names, five bracket characters and the raw data;
    // escaping can exceed it and the buffer then grows.
    StringBuffer text = new StringBuffer(element.length() * 2 + 5
      + data.length());
    // Indentation is only applied in pretty-print mode, together with one element per line.
    if (Constants.EXPORT_PRETTY_PRINT)
      text.append(indent);

    text.append("<");
    text.append(element);
    text.append(">");
    // Only the data is escaped; the element name is written as given and must already be a valid
    // tag.
    text.append(encodeSpecialCharacters(data));
    text.append("</");
    text.append(element);
    text.append(">");

    // In compact mode no line breaks are written, so the whole document may be a single line.
    if (Constants.EXPORT_PRETTY_PRINT)
      writer.println(text.toString());
    else
      writer.print(text.toString());
  }


  /**
   * Write an entire element to the exporter.
   *
   * @param  element  the tag name of the element
   * @param  data     the value of the element
   **/
  protected final void writeElement(String element, long data)
  {
    writeElement(element, Long.toString(data));
  }


  /**
   * Write an entire element to the exporter.
   *
   * @param  element  the tag name of the element
   * @param  data     the value of the element
   **/
  protected final void writeElement(String element, int data)
  {
    writeElement(element, Integer.toString(data));
  }


  /**
   * Write an entire element to the exporter.
   *
   * @param  element  the tag name of the element
   * @param  data     the value of the element
   **/
  protected final void writeElement(String element, double data)
  {
    writeElement(element, Double.toString(data));
  }


  /**
   * Write an entire element to the exporter.
   *
   * @param  element  the tag name of the element
   * @param  data     the value of the element
   **/
  protected final void writeElement(String element, float data)
  {
    writeElement(element, Float.toString(data));
  }


  /**
   * Write an entire element to the exporter. Coverts boolean
   * into appropriate 0/1 value.
   *
   * @param  element  the tag name of the element
   * @param  data     the value of the element
   **/
  protected final void writeElement(String element, boolean data)
  {
    writeElement(element, data ? "1" : "0");
  }


  /**
   * Write an entire element to the exporter. Uses the toString()
   * method of EnumeratedType object.
   *
   * @param  element  the tag name of the element
   * @param  data     the value of the element
   **/
  protected final void writeElement(String element, EnumeratedType data)
  {
    writeElement(element, data.toString());
  }


  /**
   * Write data for an element to the exporter.
   *
   * @param  data  the data to write
   **/
  protected final void writeElementData(String data)
  {
    // Data is escaped the same way as in writeElement.
    if (Constants.EXPORT_PRETTY_PRINT)
      writer.println(encodeSpecialCharacters(data));
    else
      writer.print(encodeSpecialCharacters(data));
  }


  /**
   * Write the start tag of the root element to the exporter.
   *
   * @param  name      the name of the element
   * @param  namespace the URI indicating the XSD namespace
   * @param  schema    the URL for the XSD document that specifies the
   *                   grammar to use for this document
   **/
  protected final void startElement(String name, String namespace,
                                    String schema)
  {
    // The root element ignores indentation and always ends its start tag with a newline, whatever
    // the pretty-print setting.
    writer.print("<" + name);
    if ( namespace != null )  {
        writer.print(" xmlns=\"" + namespace + "\"");
        // The schema location is only written when a namespace is present, because the attribute
        // pairs namespace and schema.
        if ( schema != null ) {
            writer.print(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            writer.print(" xsi:schemaLocation=\"" + namespace + " " + schema + "\"");
        }
    }
    writer.println(">");
  }


  /**
   * Write the start of the given element to the exporter.
   *
   * @param  name  the name of the element
   **/
  protected final void startElement(String name)
  {
    // Start and end tags use the current indent, so callers must change the indent between them to
    // get nesting.
    if (Constants.EXPORT_PRETTY_PRINT)
      writer.println(indent + "<" + name + ">");
    else
      writer.print("<" + name + ">");
  }


  /**
   * Write the end of the given element to the exporter.
   *
   * @param  name  the name of the element
   **/
  protected final void endElement(String name)
  {
    if (Constants.EXPORT_PRETTY_PRINT)
      writer.println(indent + "</" + name + ">");
    else
      writer.print("</" + name + ">");
  }



  /**
   * Increase the current indent level.
   **/
  protected final void increaseIndent()
  {
    // Each level adds two spaces; decreaseIndent removes exactly that amount.
    indent = indent + "  ";
  }


  /**
   * Decrease the current indent level.
   **/
  protected final void decreaseIndent()
  {
    // Extra decreases are ignored rather than failing, so the indent never goes below none.
    if (indent.length() < 2)
    {
      return;
    }
    indent = indent.substring(2);
  }


  /**
   * Change all special XML characters in the given data to their character
   * equivalents.
   *
   * @param  data  the data to transform
   **/
  private final String encodeSpecialCharacters(String data)
  {
    // The ampersand is escaped like the other characters in a single pass, so already escaped text
    // would be escaped again.
    char[] chars = data.toCharArray();
    StringBuffer encoded = new StringBuffer(chars.length);

    for (int i = 0; i < chars.length; i++)
    {
      switch(chars[i])
      {
        case '>':
          encoded.append(GT);
          break;

        case '<':
          encoded.append(LT);
          break;

        case '"':
          encoded.append(QUOT);
          break;

        case '\'':
          encoded.append(APOS);
          break;

        case '&':
          encoded.append(AMP);
          break;

        default:
          encoded.append(chars[i]);
      }
    }

    return encoded.toString();
  }
}
