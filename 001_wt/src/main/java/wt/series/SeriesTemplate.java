/*
 * Persistable holding a series definition as XML text in a BLOB column, together with a name that
 * has a private setter. setXml first runs xmlValidate, then parses the text with this instance's
 * SeriesProcessor. It stores the text only if both succeed. A parse failure becomes a
 * WTPropertyVetoException, and the previous xml is kept.
 */
package wt.series;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.beans.PropertyChangeEvent;
import java.io.StringReader;

import org.xml.sax.InputSource;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(properties = {
		@GeneratedProperty(name = "xml",
				           type = String.class,
			    		   constraints = @PropertyConstraints(required = true),
		    	           columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
		@GeneratedProperty(name = "name",
				           type = String.class,
		                   accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE)) })

public class SeriesTemplate extends _SeriesTemplate {

	// Transient, so the parser is not saved with the object's persisted state.
	private transient SeriesProcessor processor = new SeriesProcessor();
	static final long serialVersionUID = 1;
	final static String XML = "xml";
	final static String NAME = "name";
	final static String FILE_BASED_SERIES = "FileBasedSeries";

    @Override
	public void setXml(String xml)
	    throws WTPropertyVetoException
	{
	    xmlValidate(xml);
	
	    // Parse the xml before accepting it
	    synchronized (this) {
	        try {
				processor.parse(new InputSource(new StringReader(xml)));
			} catch (WTException wte) {
				// The veto event reports the current xml as the old value and the rejected text as
				// the new one.
				throw new WTPropertyVetoException(wte,"wt.series.seriesResource","7",null,new PropertyChangeEvent(this,XML,this.xml,xml));
			}
	        // Reached only after a successful parse.
	        this.xml = xml;
	    }
	}

	public static SeriesTemplate newSeriesTemplate() throws WTException {
		SeriesTemplate seriesTemplate = new SeriesTemplate();
		seriesTemplate.initialize();
		return seriesTemplate;
	}
	
	protected void initialize() throws WTException {
		// The name setter is private, so this is where new templates get their fixed name.
		this.name = FILE_BASED_SERIES;
	}

	public void checkAttributes() throws InvalidAttributeException {
		
	}

	@Override
	public String getIdentity() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

}
