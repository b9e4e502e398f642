/*
 * Models an expression as a top-level string of sub-expression ids (EXP1, EXP2, ...), operators
 * and parentheses, plus a map from each id to a member holding the real sub-expression and a
 * description. appendExpression adds to both pieces of state together: it creates a member and
 * writes its id into the string. A build starts with addNew and continues with appendAND, appendOR
 * and the paren methods. The JSON that toString writes has the shape newExpressionData reads, and
 * getCompleteExpression puts each member's text back in place of its id.
 */
package wt.option;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

import wt.generic.JavaHelper;
import wt.util.WTException;

public class ComplexExpressionData
    implements ExpressionData
{
    /**
     * The setters turn a null description or expression into "". The one-argument constructor sets
     * only the id, leaving the other two null until they are set.
     */
    public static class Member
        implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private String id;
        private String description;
        private String expression;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description == null ? "" : description;
        }

        public String getExpression()
        {
            return expression;
        }

        public void setExpression(String expression)
        {
            this.expression = expression == null ? "" : expression;
        }

        public Member(String id)
        {
            setId(id);
        }

        public Member(String id, String expression, String description)
        {
            this(id);
            setExpression(expression);
            setDescription(description);
        }
    }


    private static final long serialVersionUID = 1L;
    public static final String IDKEY = "id";
    public static final String DESCRIPTIONKEY = "description";
    public static final String EXPRESSIONKEY = "expression";
    public static final String MEMBERSKEY = "members";
    public static final String PREFIX = "EXP";
    private static final String SPACE = " ";
    private static final String AND = "&&";
    private static final String OR = "||";
    /**
     * Only ids, operators and parentheses go here; the sub-expression text itself lives in
     * members.
     */
    private StringBuilder expressionString;
    /**
     * Keyed by member id in a HashMap, so getMembers and the JSON members array follow hash order.
     */
    private Map<String, Member> members;

    /**
     * Id is "EXP" plus member count + 1; with EXP1 and EXP2 present this gives EXP3. If that id
     * already exists, the number is raised until the id is free.
     */
    private String getSubExpressionId()
    {
        int number = getMembers().size() + 1;
        String id = (new StringBuilder(PREFIX)).append(number).toString();
        while(getMembersMap().containsKey(id))
            id = (new StringBuilder(PREFIX)).append(++number).toString();
        return id;
    }

    private Map<String, Member> getMembersMap()
    {
        return members;
    }

    private void appendExpression(String inExpression, String inDes, String operator)
    {
        // A null or blank input is dropped entirely: no id is used up, no member is added and no
        // operator is written.
        if(inExpression == null || inExpression.trim().isEmpty())
            return;
        String refId = getSubExpressionId();
        addExpressionMember(refId, inExpression, inDes);
        if(expressionString.length() == 0)
        {
            expressionString.append(refId);
        } else
        {
            // Example: appendOpenParen, addNew("RED", ..), appendOR("BLUE", ..), appendCloseParen,
            // appendAND("USA", ..) gives "(EXP1 || EXP2) && EXP3". addNew passes no operator, so
            // nothing is written before EXP1 even after "(".
            if(operator != null)
                expressionString.append(SPACE).append(operator).append(SPACE);
            expressionString.append(refId);
        }
    }

    private void addExpressionMember(String id, String expresion, String description)
    {
        // A blank id, such as the "" optString returns for a JSON member without an id, gets a
        // newly generated one. An existing id is overwritten by put.
        if(id == null || id.trim().isEmpty())
            id = getSubExpressionId();
        Member member = new Member(id, expresion, description);
        getMembersMap().put(member.getId(), member);
    }

    public String getExpression()
    {
        // Returns only the id-level string, trimmed; use getCompleteExpression for the substituted
        // form.
        return expressionString.toString().trim();
    }

    public void setExpression(String expression)
    {
        // Replaces only the id-level string; the members map is left as it is.
        expressionString = new StringBuilder(expression);
    }

    public String getExpressionStringForMember(String memberId)
    {
        // Returns null when no member has the given id.
        String returnString = null;
        Member member = members.get(memberId);
        if(member != null)
            returnString = member.getExpression();
        return returnString;
    }

    public Collection<Member> getMembers()
    {
        return members.values();
    }

    public void appendOR(String refExpression, String description)
    {
        appendExpression(refExpression, description, OR);
    }

    public void appendAND(String refExpression, String description)
    {
        appendExpression(refExpression, description, AND);
    }

    public void addNew(String refExpression, String description)
        throws Exception
    {
        // Allowed only while there are no members; a blank refExpression still adds none, so
        // addNew can be called again.
        if(!getMembers().isEmpty())
        {
            throw new Exception(" to append to an existing expression, please use appendOR or appendAND ");
        } else
        {
            appendExpression(refExpression, description, null);
            return;
        }
    }

    public void appendOpenParen()
    {
        // Parentheses are written raw, with no spacing and no balance check; the caller has to
        // pair them.
        expressionString.append("(");
    }

    public void appendCloseParen()
    {
        expressionString.append(")");
    }

    public static ComplexExpressionData newExpressionData(String jsonString)
        throws WTException
    {
        ComplexExpressionData expressionData = null;
        try
        {
            JSONObject jsonExpData = new JSONObject(jsonString);
            expressionData = new ComplexExpressionData();
            // A missing "expression" key gives an empty id-level string, since optString returns
            // "".
            expressionData.expressionString = new StringBuilder(jsonExpData.optString(EXPRESSIONKEY));
            // A missing "members" array makes getJSONArray throw. That error, like any parse
            // error, is wrapped in a WTException carrying the input text.
            JSONArray membersArray = jsonExpData.getJSONArray(MEMBERSKEY);
            for(int index = 0; index < membersArray.length(); index++)
            {
                JSONObject memJsonObj = membersArray.getJSONObject(index);
                expressionData.addExpressionMember(memJsonObj.optString(IDKEY), memJsonObj.optString(EXPRESSIONKEY), memJsonObj.optString(DESCRIPTIONKEY, ""));
            }

        }
        catch(Exception ex)
        {
            throw new WTException(ex, (new StringBuilder(String.valueOf(jsonString))).append(" is not a valid expression ").toString());
        }
        return expressionData;
    }

    /**
     * Word boundaries keep EXP1 from matching inside EXP10. A member that is more than one name is
     * put in parentheses, so "EXP1 && EXP2" with EXP1 = "RED || BLUE" and EXP2 = "USA" gives
     * "(RED || BLUE) && USA".
     */
    public String getCompleteExpression()
        throws WTException
    {
        String resultExpression = expressionString.toString();
        try
        {
            // Members are substituted in hash order. If one member's text contains another id,
            // that id is replaced only when its key comes later in this loop.
            for(Iterator<String> iterator = getMembersMap().keySet().iterator(); iterator.hasNext();)
            {
                String key = iterator.next();
                Member member = getMembersMap().get(key);
                // The member expression is quoted as a regex replacement, so "$" or "\" in it is kept
                // as it is.
                String expression = member.getExpression();
                if(!expression.trim().isEmpty() && !JavaHelper.isValidIdentifier(expression.trim()))
                    expression = (new StringBuilder("(")).append(expression).append(")").toString();
                resultExpression = resultExpression.replaceAll((new StringBuilder("\\b")).append(key).append("\\b").toString(), Matcher.quoteReplacement(expression));
            }

        }
        catch(Exception ex)
        {
            // Any failure during substitution is rethrown as a WTException with the same message.
            throw new WTException(ex, ex.getLocalizedMessage());
        }
        return resultExpression;
    }

    /**
     * Writes the untrimmed id-level string and every member as id, expression and description, the
     * same keys newExpressionData reads back.
     */
    public String toString()
    {
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try
        {
            jsonObject.put(EXPRESSIONKEY, expressionString.toString());
            org.json.JSONArray membersArray = new org.json.JSONArray();
            Member member;
            org.json.JSONObject memberObject;
            for(Iterator<Member> iterator = getMembers().iterator(); iterator.hasNext(); membersArray.put(memberObject))
            {
                member = iterator.next();
                memberObject = new org.json.JSONObject();
                memberObject.put(IDKEY, member.getId());
                memberObject.put(EXPRESSIONKEY, member.getExpression());
                memberObject.put(DESCRIPTIONKEY, member.getDescription());
            }

            jsonObject.put(MEMBERSKEY, membersArray);
        }
        catch(Exception exception) { }
        return jsonObject.toString();
    }

    public ComplexExpressionData()
    {
        // Both pieces of state start empty, so the append methods and addNew can be used at once.
        expressionString = new StringBuilder();
        members = new HashMap<String, Member>();
    }
}
