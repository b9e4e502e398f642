/*
 * Turns a collection of option choices into one boolean expression string. Members are grouped by
 * option name, the choices within a group are joined with the disjunction operator and wrapped in
 * parentheses, and the groups are joined with the conjunction operator; an excluded choice gets
 * the negation operator in front. The operators come from ExpressionDataHelper: either the
 * configured set or the Java set. The expression is built once, in the constructor; toString
 * prints it together with each member's fields.
 */
package wt.option;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.generic.JavaHelper;

public class BasicExpressionData
    implements ExpressionData
{
    private static final long serialVersionUID = 1L;
    private String expression;
    private Collection<Member> members;

    public String toString()
    {
        StringBuilder baos = new StringBuilder();
        baos.append("{");
        baos.append((new StringBuilder("expression: ")).append(getExpression()).toString());
        baos.append((new StringBuilder(", members : [ ")).toString());
        // The loop's update clause closes each member with "},", so the last member is also
        // followed by a comma before the "]".
        for(Iterator<Member> iterator = getMembers().iterator(); iterator.hasNext(); baos.append("},"))
        {
            Member member = iterator.next();
            baos.append("{");
            baos.append((new StringBuilder("expressionStringForChoice :")).append(member.getExpressionStringForChoice()).toString());
            baos.append((new StringBuilder(",choiceOid :")).append(member.getChoiceOid()).toString());
            baos.append((new StringBuilder(",optionName :")).append(member.getOptionName()).toString());
        }

        baos.append("]");
        baos.append("}");
        return baos.toString();
    }

    public String getExpression()
    {
        return expression;
    }

    public Collection<Member> getMembers()
    {
        return members;
    }

    /**
     * A null argument is ignored and the current collection is kept. A non-null collection is
     * stored by reference, so later changes by the caller show through getMembers. The expression
     * string is not rebuilt.
     */
    public void setMembers(Collection<Member> members)
    {
        if(members != null)
            this.members = members;
    }

    public BasicExpressionData(Collection<Member> members)
    {
        this(members, true);
    }

    public BasicExpressionData(Collection<Member> members, boolean useConfiguredOperators)
    {
        // Starts from an empty set, so getMembers has a value before setMembers runs.
        this.members = new HashSet<Member>();
        setMembers(members);
        // The map and its sets are a HashMap and HashSets, so the order of groups and of choices
        // within a group follows hash order, not input order. Member does not override equals, so
        // only the same Member object is merged.
        Map<String, Set<Member>> membersMap = new HashMap<String, Set<Member>>();
        for(Iterator<Member> iterator = members.iterator(); iterator.hasNext();)
        {
            Member member = iterator.next();
            String optionName = member.getOptionName();
            Set<Member> listOfMember = membersMap.get(optionName);
            if(listOfMember == null)
            {
                listOfMember = new HashSet<Member>();
                membersMap.put(optionName, listOfMember);
            }
            listOfMember.add(member);
        }

        // Both arrays are in conjunction, disjunction, negation order, which is what indexes 0, 1
        // and 2 rely on.
        String operators[] = useConfiguredOperators ? ExpressionDataHelper.getBooleanOperators() : ExpressionDataHelper.getBooleanJavaOperators();
        String conjunctionOperator = operators[0];
        String disjunctionOperator = operators[1];
        String negationOperator = operators[2];
        StringBuilder sb = new StringBuilder();
        int mapCount = 0;
        Set<String> keys = membersMap.keySet();
        String key;
        Set<Member> memberSet;
        // Example with operators "+", "/", "-": RED and excluded BLUE under option Color, plus USA
        // under Region, give " (RED/-BLUE) + (USA) " if Color comes first. The leading and
        // trailing spaces are kept, and an empty collection gives "".
        for(Iterator<String> keyIterator = keys.iterator(); keyIterator.hasNext(); sb.append(") "))
        {
            key = keyIterator.next();
            if(mapCount++ > 0)
                sb.append(conjunctionOperator);

            memberSet = membersMap.get(key);
            int setCount = 0;
            sb.append(" (");
            for(Iterator<Member> memberIterator = memberSet.iterator(); memberIterator.hasNext();)
            {
                Member member = memberIterator.next();
                if(setCount++ > 0)
                    sb.append(disjunctionOperator);
                sb.append(member.isExcludeStatus() ? (new StringBuilder(String.valueOf(negationOperator))).append(member.getExpressionStringForChoice()).toString() : member.getExpressionStringForChoice());
            }

        }

        expression = sb.toString();
    }

    /**
     * One choice. Its option name decides which group it joins, its exclude flag adds negation,
     * and its choice oid appears only in toString here.
     */
    public static class Member
        implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private String expressionStringForChoice;
        private String optionName;
        private String choiceOid;
        private boolean excludeStatus;

        public Member()
        {
        }

        /**
         * Goes through the setters, so the choice string is normalized by autoCorrectName.
         */
        public Member(String expressionStringForChoice, String optionName, String choiceOid, boolean excludeStatus)
        {
            this();
            setExpressionStringForChoice(expressionStringForChoice);
            setOptionName(optionName);
            setChoiceOid(choiceOid);
            setExcludeStatus(excludeStatus);
        }

        public String getExpressionStringForChoice()
        {
            return expressionStringForChoice;
        }

        public void setExpressionStringForChoice(String expressionStringForChoice)
        {
            this.expressionStringForChoice = autoCorrectName(expressionStringForChoice);
        }

        public String getOptionName()
        {
            return optionName;
        }

        public void setOptionName(String optionName)
        {
            this.optionName = optionName;
        }

        public String getChoiceOid()
        {
            return choiceOid;
        }

        public void setChoiceOid(String choiceOid)
        {
            this.choiceOid = choiceOid;
        }

        public boolean isExcludeStatus()
        {
            return excludeStatus;
        }

        public void setExcludeStatus(boolean excludeStatus)
        {
            this.excludeStatus = excludeStatus;
        }

        private String autoCorrectName(String origActualName)
        {
            // Null becomes "" and surrounding whitespace is trimmed. A non-empty value that does
            // not start with a double quote and fails JavaHelper.isValidIdentifier is wrapped in
            // double quotes. For example, if "Extra Large" fails the check, it is stored as
            // "\"Extra Large\"".
            String normalized = origActualName != null ? origActualName.trim() : "";
            if(!normalized.isEmpty() && !normalized.startsWith("\"") && !JavaHelper.isValidIdentifier(normalized))
                normalized = (new StringBuilder("\"")).append(normalized).append("\"").toString();
            return normalized;
        }
    }

}
