/*
 * Parses input-constraint strings such as "%desc(Label)%radio(a|@b|c)" into a description, a
 * hypothesis description, a type, a current value and a list of possible values. buildICString
 * writes them back in a form the same parsers read. The constructor runs each static extractor on
 * the same text. setValue checks new values against the type's valueValid rule and the parsed
 * possible values. Captions inside tags are escaped to numeric entities so that "%", parentheses,
 * "@" and similar characters don't break the tag syntax.
 */
package view.models;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputConstraint {
	
	/**
	 * Tags within an input constraint string start with "%". For this
	 * reason we need to escape the "%" somehow in text fields. The same escapes are applied to many
	 * other special characters.
	 */
	private static final String[] escapeCharacters = 
		{"%", "&#37;", "(", "&#40;", ")", "&#41;", "[", "&#91;", "]", "&#93;", "@", "&#64;", "-", "&#45;"};

	/**
	 * Each constant carries the code written after "%", the value used when none is given, and
	 * whether getTypeFromIC only recognizes the code when a non-empty parenthesized choice list
	 * follows it.
	 */
	public static enum Type {
		TEXT("text", "", false) {
			@Override
			public final boolean valueValid(Object value, Object possibleValues) {
				// TEXT accepts only a non-null String, so unlike INT, DOUBLE and RADIO it rejects
				// null.
				if (value != null && value instanceof String){
					return true;
				} else{
					return false;
				}
			}
		},
		RADIO("radio", null, true) {
			@SuppressWarnings("unchecked")
			@Override
			public boolean valueValid(Object value, Object possibleValues) {
				// A null radio value means no choice is selected; otherwise the value must be one
				// of the possible values.
				if (value == null || ((List<String>)possibleValues).contains(value)){
					return true;
				} else{
					return false;
				}
			}
		},
		CHECK("check", new LinkedList<String>(), true) {
			@SuppressWarnings({ "rawtypes" })
			@Override
			public boolean valueValid(Object value, Object possibleValues) {
				// An empty list passes; any non-String element, or one missing from
				// possibleValues, fails.
				if (value != null && value instanceof List<?>){
					for (Object valuePoint : (List<?>) value){
						if (valuePoint instanceof String){
							if (!((List)possibleValues).contains(valuePoint))
								return false;
						} else{
							return false;
						}
					}
				} else{
					return false;
				}
				return true;
			}
		},
		INT("int", null, false) {
			@Override
			public boolean valueValid(Object value, Object possibleValues) {
				if (value == null || value instanceof Integer){
					return true;
				} else{
					return false;
				}
			}
		},
		DOUBLE("double", null, false) {
			@Override
			public boolean valueValid(Object value, Object possibleValues) {
				if (value == null || value instanceof Double){
					return true;
				} else{
					return false;
				}
			}
		};
		public final String code;
		public final Object defaultValue;
		public final boolean requiresValueArguments;
		
		public abstract boolean valueValid(Object value, Object possibleValues);
		
		Type(String code, Object defaultValue, boolean requiresValueArguments) {
			this.code = code;
			this.defaultValue = defaultValue;
			this.requiresValueArguments = requiresValueArguments;
		}
		
		public static Type valueOfCodeOrNull(String code){
			// Drops arguments, so a matched group like "radio(a|@b)" resolves to the code "radio".
			String codeWithoutArgs = code.split("\\(")[0];
			for (Type type : values()){
				if (type.code.equals(codeWithoutArgs))
					return type;
			}
			
			return null;
		}
	}
	
	public static class BadInputConstraintFormat extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private String description;
	private String hypoDescription;
	private Object value;
	private Object possibleValues;
	private Type type;
	private static InputConstraint defaultConstr = null;
	
	/**
	 * The leading greedy .* makes the last %desc(...) win, and [^)]+ requires a non-empty caption
	 * with no raw ")", which is why captions are escaped.
	 */
	private final static Pattern descPattern = Pattern.compile(".*%desc\\(([^)]+)\\)($|%.*)");
	private final static Pattern hypoDescPattern = Pattern.compile(".*%hypodesc\\(([^)]+)\\)($|%.*)");
	
	public static InputConstraint getDefaultConstr() {
		if (defaultConstr==null){
			try {
				// Parses "%text()": the empty argument yields the TEXT default "", with no
				// description and no possible values.
				defaultConstr = new InputConstraint("%" + InputConstraint.Type.TEXT.code + "()");
			} catch (BadInputConstraintFormat e) {
				e.printStackTrace();
			}
		}
		return defaultConstr;
	}
	
	public InputConstraint(String icText) throws BadInputConstraintFormat{
		if (icText == null)
			icText = "";
		// Each extractor reparses the whole text on its own; the value and possible-values
		// extractors also recompute the type.
		description = getDescriptionFromIC(icText);
		hypoDescription = getHypoDescriptionFromIC(icText);
		value = getValueFromIC(icText);
		possibleValues = getPossibleValuesFromIC(icText);
		type = getTypeFromIC(icText);
	}
	
	public static final String escapeCaption(String caption) {
		String retCaption = caption;
		// escapeCharacters alternates raw and escaped forms, pair i sitting at 2i and 2i+1, so
		// "a(b)" becomes "a&#40;b&#41;".
		for (int i = 0; i < escapeCharacters.length / 2; i++)
			retCaption = retCaption.replace(escapeCharacters[i*2], escapeCharacters[i*2+1]);
		return retCaption;
	}
	
	public static final String unescapeCaption(String caption) {
		String retCaption = caption;
		for (int i = 0; i < escapeCharacters.length / 2; i++)
			retCaption = retCaption.replace(escapeCharacters[i*2+1], escapeCharacters[i*2]);
		return retCaption;
	}

	public static String getDescriptionFromIC(String icText) {
		// find patterns have been precompiled
		Matcher descMatcher = descPattern.matcher(icText);
		if (descMatcher.matches()){
			return unescapeCaption(descMatcher.group(1));
		} else{
			return null;
		}
	}
	
	public static String getHypoDescriptionFromIC(String icText) {
		// find patterns have been precompiled
		Matcher hypoDescMatcher = hypoDescPattern.matcher(icText);
		if (hypoDescMatcher.matches()){
			return unescapeCaption(hypoDescMatcher.group(1));
		} else{
			return null;
		}
	}
	
	public static Type getTypeFromIC(String icText) {
		StringBuilder regex = new StringBuilder();
		// The code may start the text or follow any "%", and may be followed by the end, another
		// tag, or its arguments; radio and check must carry a non-empty argument list.
		regex.append("(^|.*%)(");
		for (int i = 0; i < Type.values().length; i++){
			if (i > 0)
				regex.append("|");
			regex.append(Type.values()[i].code);
			if(Type.values()[i].requiresValueArguments)
				regex.append("\\([^)]+\\)");
		}
		regex.append(")($|%.*|\\(.*)");
		Pattern pattern = Pattern.compile(regex.toString());
		Matcher typeMatcher = pattern.matcher(icText);
		Type type;
		if(typeMatcher.matches()){
			// For "%desc(x)%int(5)" group 2 is "int"; for radio or check it includes the choice
			// list, which valueOfCodeOrNull strips. Text matching no code is treated as TEXT.
			type = Type.valueOfCodeOrNull(typeMatcher.group(2));
		} else{
			type = Type.TEXT;
		}
		return  type;
	}
	
	public static Object getValueFromIC(String icText) throws BadInputConstraintFormat{
		Type curType = getTypeFromIC(icText);
		Object value;
		
		// Text not starting with '%' holds no constraint and gives the type default.
		if (curType == Type.TEXT && !icText.startsWith("%")){
			return curType.defaultValue;
		}
		
		// Unlike the type pattern, [^)]* lets empty parentheses match, which returns the type
		// default below.
		Pattern pattern = Pattern.compile(".*%" + curType.code +"\\(([^)]*)\\)($|%.*)");
		Matcher valueMatcher = pattern.matcher(icText);
		if (valueMatcher.matches()){
			String strValue = valueMatcher.group(1);
			if(strValue.equals("")){
				return curType.defaultValue;
			} else if (curType == Type.TEXT) {
				value = unescapeCaption(strValue);
			} else if (curType == Type.INT){
				// A malformed integer propagates NumberFormatException, while a malformed double
				// is turned into BadInputConstraintFormat.
				value = Integer.valueOf(unescapeCaption(strValue));
			} else if (curType == Type.DOUBLE){
				try{
					value = Double.valueOf(unescapeCaption(strValue));
				} catch (NumberFormatException e){
					 throw new BadInputConstraintFormat();
				}
			} else if (curType == Type.RADIO || curType == Type.CHECK){
				String[] choices = strValue.split("\\|");
				if (curType == Type.RADIO){ // value is a single string
					value = null;
					for (String choice: choices){
						// The selected choice carries a leading "@"; "%radio(a|@b|c)" yields "b",
						// and the value stays null when no choice is marked. Escaping "@" in
						// captions keeps a literal leading "@" from being read as the marker.
						if (choice.startsWith("@")){
							value = unescapeCaption(choice.substring(1));
							break;
						}
					}
				} else{	// curType = CHECK: value is a list of strings
					List<String> activatedChoices = new ArrayList<String>();
					for (String choice: choices){
						if (choice.startsWith("@")){
							// Every marked choice is collected, so "%check(@a|b|@c)" yields [a,
							// c].
							activatedChoices.add(unescapeCaption(choice.substring(1)));
						}
					}
					value = activatedChoices;
				}
			} else{
				throw new BadInputConstraintFormat();
			}
		} else{
			value = curType.defaultValue;
		}
		
		return value;
	}
	
	public static Object getPossibleValuesFromIC(String icText){
		Type curType = getTypeFromIC(icText);
		Object possibleValues;
		
		Pattern pattern = Pattern.compile(".*%" + curType.code +"\\(([^)]*)\\)($|%.*)");
		Matcher valueMatcher = pattern.matcher(icText);
		if (valueMatcher.matches()){
			String strValue = valueMatcher.group(1);
			if (curType == Type.TEXT){
				possibleValues = null;
			} else if (curType == Type.INT){
				possibleValues = null;
			} else if (curType == Type.DOUBLE){
				possibleValues = null;
			} else if (curType == Type.RADIO || curType == Type.CHECK){
				String[] choices = strValue.split("\\|");
				List<String> possibleChoices = new ArrayList<String>();
				for (String choice: choices){
					if (choice.startsWith("@")){
						// Possible values keep every choice with its "@" marker removed, so
						// "%radio(a|@b|c)" gives [a, b, c].
						possibleChoices.add(unescapeCaption(choice.substring(1)));
					} else{
						possibleChoices.add(unescapeCaption(choice));
					}
				}
				possibleValues = possibleChoices;
			} else{
				throw new IllegalArgumentException();
			}
		} else{
			possibleValues = null;
		}
		
		return possibleValues;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getHypoDescription() {
		return hypoDescription;
	}

	public void setHypoDescription(String hypoDescription) {
		this.hypoDescription = hypoDescription;
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValueToDefault() {
		setValue(type.defaultValue);
	}
	
	public void setValue(Object value) {
		// An unknown radio choice or non-String text throws IllegalArgumentException and leaves
		// the stored value unchanged.
		if (!type.valueValid(value, possibleValues)){
			throw new IllegalArgumentException();
		} else{
			this.value = value;
		}
	}

	public Object getPossibleValues() {
		return possibleValues;
	}

	public Type getType() {
		return type;
	}
	
	/**
	 * Writes description, hypothesis description and type tag in that order, each caption escaped,
	 * so the parsing methods can read the string back.
	 */
	public String buildICString() {
		StringBuilder sb = new StringBuilder();
		
		// add description
		if (description != null){
			sb.append("%desc(");
			sb.append(escapeCaption(description));
			sb.append(")");
		}
		if (hypoDescription != null){
			sb.append("%hypodesc(");
			sb.append(escapeCaption(hypoDescription));
			sb.append(")");
		}
		
		// add type
		sb.append("%");
		sb.append(this.type.code);
		sb.append("(");
		
		// add value and possible values
		switch (type) {
		case TEXT:
		case INT:
		case DOUBLE:
			// A null value writes empty parentheses, which getValueFromIC turns back into the type
			// default.
			sb.append(escapeCaption((value == null? "" : value.toString())));
			break;
		case RADIO:
			List<?> choicesList2 = (List<?>) possibleValues;
			for(int i = 0; i < choicesList2.size(); i++){
				if (i > 0)
					sb.append("|");
				// Marks with "@" the choice equal to the current value, the same marker
				// getValueFromIC looks for.
				if (choicesList2.get(i).equals(this.value))
					sb.append("@");
				sb.append(escapeCaption(choicesList2.get(i).toString()));
			}
			break;
		case CHECK:
			List<?> choicesList = (List<?>) possibleValues;
			List<?> chosenList = (List<?>) value;
			for(int i = 0; i < choicesList.size(); i++){
				if (i > 0)
					sb.append("|");
				// Marks each choice contained in the chosen list; here the CHECK value must be a
				// non-null list.
				if (chosenList.contains(choicesList.get(i)))
					sb.append("@");
				sb.append(escapeCaption(choicesList.get(i).toString()));
			}
			break;
		default:
			break;
		}
		
		sb.append(")");
		return sb.toString();
	}
	
}
