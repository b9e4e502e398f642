/*
 * Reads an EXPRESS schema text into entity and type definitions that can be looked up by name. The
 * constructor strips '--' and '(* *)' comments, then parse splits the text on ';' and handles each
 * statement by its leading keyword, keeping the entity that is open until an END_ statement.
 * Aggregate types met in attributes or TYPEs are registered as extra types named like 'LIST OF x',
 * so getTypeDefinition and isListType resolve them too. getAllAttributes puts supertype attributes
 * before the entity's own, the order of values in a STEP instance.
 */
package wt.step.processor.expressParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wt.step.processor.stepParser.ParseException;

/**
 * An EXPRESS schema (ISO 10303-11), read from its text: the SCHEMA name, the TYPE declarations and
 * the ENTITY declarations with their SUBTYPE OF lists and explicit attributes. Rules, functions,
 * and the DERIVE, INVERSE, UNIQUE and WHERE parts of entities are skipped. Names are kept in
 * lower case, the simple types (STRING, INTEGER, ...) in upper case.
 */
public class ExpressSchema {
    /**
     * Padded with spaces so the contains check in typeName matches only whole names: ' REAL ' is
     * found, but a fragment such as 'EAL' is not.
     */
    private static final String SIMPLE_TYPES = " STRING INTEGER REAL BOOLEAN LOGICAL NUMBER BINARY ";
    /**
     * Group 1 is the aggregate kind, group 2 the optional bounds and group 4 the element type;
     * 'LIST [1:?] OF UNIQUE point' gives LIST and 'point'.
     */
    private static final Pattern AGGREGATE = Pattern.compile("(?i)^(LIST|SET|BAG|ARRAY)\\s*(\\[[^\\]]*\\])?\\s*OF\\s+(UNIQUE\\s+|OPTIONAL\\s+)*(.+)$");

    private String name;
    /**
     * Keyed by lower case entity name; entityOrder keeps declaration order, which this Hashtable
     * does not.
     */
    private final Hashtable entities = new Hashtable();
    private final Vector entityOrder = new Vector();
    /**
     * Keyed by lower case TYPE name, or by the upper case aggregate form such as 'SET OF point'.
     */
    private final Hashtable types = new Hashtable();

    public ExpressSchema(File file) throws IOException, ParseException {
        this(new FileReader(file));
    }

    public ExpressSchema(Reader reader) throws IOException, ParseException {
        StringBuilder text = new StringBuilder();
        BufferedReader in = new BufferedReader(reader);
        try {
            for (String line; (line = in.readLine()) != null;) {
                int comment = line.indexOf("--");
                // The newline is kept so that words on adjacent lines stay apart once the text is
                // split into statements.
                text.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
            }
        } finally {
            in.close();
        }
        // Block comments are removed non-greedily across lines, each replaced by a space so the
        // tokens around it stay apart.
        parse(text.toString().replaceAll("(?s)\\(\\*.*?\\*\\)", " "));
    }

    private void parse(String text) throws ParseException {
        EntityDefinition entity = null;
        boolean skipToEnd = false;
        for (String statement : text.split(";")) {
            // Runs of whitespace are collapsed to one space so the prefix checks below, such as
            // 'ENTITY ', see a single space.
            String s = statement.trim().replaceAll("\\s+", " ");
            if (s.length() == 0)
                continue;
            String upper = s.toUpperCase();
            // Any END_ statement (END_ENTITY, END_TYPE, END_SCHEMA) closes the open entity and
            // stops the skipping of its DERIVE, INVERSE, UNIQUE or WHERE part.
            if (upper.startsWith("END_")) {
                entity = null;
                skipToEnd = false;
            } else if (upper.startsWith("SCHEMA ")) {
                name = s.substring(7).trim().toLowerCase();
            } else if (upper.startsWith("ENTITY ")) {
                entity = parseEntityHeader(s.substring(7));
                skipToEnd = false;
            } else if (upper.startsWith("TYPE ")) {
                int eq = s.indexOf('=');
                if (eq < 0)
                    throw new ParseException("TYPE without '=': " + s);
                // The name lies between 'TYPE ' and '=': 'TYPE label = STRING' gives the key
                // 'label'.
                String typeName = s.substring(5, eq).trim().toLowerCase();
                types.put(typeName, newType(typeName, s.substring(eq + 1).trim()));
            } else if (entity != null && !skipToEnd) {
                // Once one of these keywords appears, the rest of the entity up to its END_ENTITY
                // is ignored.
                if (upper.matches("^(DERIVE|INVERSE|UNIQUE|WHERE)\\b.*")) {
                    skipToEnd = true;
                    continue;
                }
                int colon = s.indexOf(':');
                if (colon < 0)
                    throw new ParseException("Attribute without ':' in entity " + entity.getName() + ": " + s);
                String type = s.substring(colon + 1).trim();
                boolean optional = type.toUpperCase().startsWith("OPTIONAL ");
                // 'OPTIONAL ' is nine characters, so 'OPTIONAL STRING' leaves 'STRING'.
                if (optional)
                    type = type.substring(9).trim();
                type = typeName(type);
                // Several names may share one type: 'x, y : REAL' adds attributes x and y, both of
                // type REAL.
                for (String attributeName : s.substring(0, colon).split(",")) {
                    entity.addAttribute(new EntityDefinition.AttributeDefinition(attributeName.trim().toLowerCase(), type, optional, this));
                }
            }
        }
        if (name == null)
            throw new ParseException("No SCHEMA declaration found");
    }

    private EntityDefinition parseEntityHeader(String header) {
        // The name is the first word before a space or '(': 'point SUBTYPE OF (item)' gives the
        // entity 'point' with the supertype 'item'.
        String entityName = header.split("[ (]")[0].trim().toLowerCase();
        EntityDefinition entity = new EntityDefinition(entityName, this);
        Matcher m = Pattern.compile("(?i)SUBTYPE OF\\s*\\(([^)]*)\\)").matcher(header);
        if (m.find()) {
            for (String superName : m.group(1).split(",")) {
                entity.addSubtypeOf(superName.trim().toLowerCase());
            }
        }
        entities.put(entityName, entity);
        entityOrder.addElement(entity);
        return entity;
    }

    private TypeDefinition newType(String typeName, String underlying) {
        Matcher m = AGGREGATE.matcher(underlying);
        // The third argument is the element type name for an aggregate ('point' for 'SET OF
        // point') and null for any other type.
        return new TypeDefinition(typeName, underlying, m.matches() ? typeName(m.group(4).trim()) : null);
    }

    // The name under which a type written in an attribute or a TYPE is known: simple types in
    // upper case (without a width), aggregates as "LIST OF x" (registered as types), others lower case.
    private String typeName(String type) {
        Matcher m = AGGREGATE.matcher(type);
        if (m.matches()) {
            // Recursive for nested aggregates: 'LIST [1:?] OF SET OF point' becomes 'LIST OF SET
            // OF point', with the bounds dropped.
            String aggregate = m.group(1).toUpperCase() + " OF " + typeName(m.group(4).trim());
            // Each aggregate form is registered the first time it is seen, so both 'SET OF point'
            // and 'LIST OF SET OF point' become known types.
            if (!types.containsKey(aggregate))
                types.put(aggregate, newType(aggregate, aggregate));
            return aggregate;
        }
        // Strips a width and FIXED: 'STRING(20) FIXED' gives 'STRING', which is then found among
        // the simple types.
        String simple = type.replaceAll("\\s*\\(.*$", "").replaceAll("(?i)\\s+FIXED$", "").toUpperCase();
        if (SIMPLE_TYPES.contains(" " + simple + " "))
            return simple;
        return type.toLowerCase();
    }

    public String getName() {
        return name;
    }

    public EntityDefinition getEntityDefinition(String entityName) {
        return entityName == null ? null : (EntityDefinition) entities.get(entityName.toLowerCase());
    }

    /** All entities, in the order of the schema. */
    public Enumeration getEntityDefinitions() {
        return entityOrder.elements();
    }

    public TypeDefinition getTypeDefinition(String typeName) {
        // Aggregate names are stored in upper case form and looked up as given; any other name is
        // lower cased first, matching how parse stores TYPE names.
        return typeName == null ? null : (TypeDefinition) types.get(typeName.startsWith("LIST OF") || typeName.startsWith("SET OF")
                || typeName.startsWith("BAG OF") || typeName.startsWith("ARRAY OF") ? typeName : typeName.toLowerCase());
    }

    public boolean isListType(String typeName) {
        TypeDefinition type = getTypeDefinition(typeName);
        return type != null && type.isListType();
    }

    public String getListContentTypeName(String typeName) {
        TypeDefinition type = getTypeDefinition(typeName);
        return type == null ? null : type.getListContentTypeName();
    }

    /**
     * All explicit attributes of an instance of the entity, in the order of a STEP file: those of
     * the entities it is a subtype of first (each entity once), then its own.
     */
    public Vector getAllAttributes(EntityDefinition entity) {
        Vector result = new Vector();
        // The done table, keyed by entity, keeps a supertype reached by two paths from adding its
        // attributes twice.
        collectAttributes(entity, result, new Hashtable());
        return result;
    }

    private void collectAttributes(EntityDefinition entity, Vector result, Hashtable done) {
        for (Enumeration e = entity.getSubtypes(); e.hasMoreElements();) {
            EntityDefinition superEntity = getEntityDefinition((String) e.nextElement());
            // A supertype name not declared in the schema gives null and is passed over.
            if (superEntity != null && !done.containsKey(superEntity)) {
                done.put(superEntity, superEntity);
                collectAttributes(superEntity, result, done);
            }
        }
        for (Enumeration e = entity.getAttributes(); e.hasMoreElements();)
            result.addElement(e.nextElement());
    }

    /** The attribute of the name among all attributes of the entity, or null. */
    public EntityDefinition.AttributeDefinition findAttribute(EntityDefinition entity, String attributeName) {
        // Supertype attributes come first in this list, so a name that is also declared further
        // down resolves to the first one in STEP order.
        for (Enumeration e = getAllAttributes(entity).elements(); e.hasMoreElements();) {
            EntityDefinition.AttributeDefinition attribute = (EntityDefinition.AttributeDefinition) e.nextElement();
            if (attribute.name.equals(attributeName))
                return attribute;
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
