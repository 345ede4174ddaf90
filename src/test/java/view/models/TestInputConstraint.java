/*
 * Checks how InputConstraint parses and rebuilds its string format. Tokens such as %desc(...),
 * %text, %int, %double, %radio(a|b|c) and %check(...) set the description, type, initial value and
 * option list, and an @ before an option preselects it. Arguments use numeric character references
 * for reserved characters and are unescaped on parse. The tests also check the default constraint,
 * the escape and unescape pair, buildICString, and that setValue rejects values of the wrong kind.
 */
package view.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import view.models.InputConstraint.BadInputConstraintFormat;

public class TestInputConstraint {
	
	@Test
	public void testDefault() {
		InputConstraint defaultIC = InputConstraint.getDefaultConstr();
		// The default constraint has no description, no option list and TEXT type, and its value
		// is the empty string.
		assertTrue(defaultIC.getDescription() == null);
		assertTrue(defaultIC.getPossibleValues() == null);
		assertTrue(defaultIC.getType() == InputConstraint.Type.TEXT);
		assertTrue(defaultIC.getValue().equals(""));
	}
	
	@Test 
	public void testEscape(){
		// The input mixes characters the escaper encodes with characters it leaves alone.
		String toEscape ="asdf%()sd+][  @@ _-sd";
		
		String escaped = InputConstraint.escapeCaption(toEscape);
		// The expected result shows % ( ) ] [ @ and - encoded as numeric references, while +,
		// spaces and _ pass through unchanged.
		assertEquals(escaped, "asdf&#37;&#40;&#41;sd+&#93;&#91;  &#64;&#64; _&#45;sd");
		// Escaping is idempotent: an already escaped string comes back unchanged, so the & and #
		// of a reference are not escaped again.
		assertEquals( escaped, InputConstraint.escapeCaption(escaped));
		assertEquals( InputConstraint.unescapeCaption(escaped), toEscape);
		// Unescaping text that holds no references leaves it as it is.
		assertEquals( InputConstraint.unescapeCaption(escaped), InputConstraint.unescapeCaption(toEscape));
		
	}
	
	@Test
	public void testDescription() throws BadInputConstraintFormat {
		InputConstraint ic = new InputConstraint("%desc(text)");
		assertEquals(ic.getDescription(), "text");
		
		ic = new InputConstraint("%desc(text)%int");
		assertEquals(ic.getDescription(), "text");
		
		// Text after the closing parenthesis that does not start a new % token leaves the
		// description null.
		ic = new InputConstraint("%desc(text)adf");
		assertTrue(ic.getDescription() == null);
		
		// A %desc token without a parenthesised argument yields no description, whether it comes
		// first or last.
		ic = new InputConstraint("%desc");
		assertEquals(ic.getDescription(), null);
		
		ic = new InputConstraint("%desc%int");
		assertEquals(ic.getDescription(), null);
		
		// Token order does not matter; %desc is found after the type token too.
		ic = new InputConstraint("%int%desc(text)");
		assertEquals(ic.getDescription(), "text");
		
		ic = new InputConstraint("%int%desc");
		assertEquals(ic.getDescription(), null);
		
	}
	
	@Test
	public void testType() throws BadInputConstraintFormat {
		InputConstraint ic = new InputConstraint("%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		ic = new InputConstraint("");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		// A null string parses like an empty one and falls back to TEXT.
		ic = new InputConstraint(null);
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		ic = new InputConstraint("%text");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		ic = new InputConstraint("%text(initial)");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		ic = new InputConstraint("%desc(text)%text");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		ic = new InputConstraint("%text%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		ic = new InputConstraint("%int%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.INT);
		
		ic = new InputConstraint("%double%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.DOUBLE);
		
		ic = new InputConstraint("%radio(a|b|c)%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.RADIO);
		
		ic = new InputConstraint("%check(a|@b|c)%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.CHECK);
		
		// Radio and check need an option list; without one the type falls back to TEXT.
		ic = new InputConstraint("%radio%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
		ic = new InputConstraint("%check%desc(text)");
		assertEquals(ic.getType(), InputConstraint.Type.TEXT);
		
	}
	
	@Test
	public void testValue() throws BadInputConstraintFormat {
		InputConstraint ic = new InputConstraint("asdf");
		// A string with no % token keeps TEXT's default value.
		assertEquals(ic.getValue(), InputConstraint.Type.TEXT.defaultValue);
		
		ic = new InputConstraint("");
		assertEquals(ic.getValue(), InputConstraint.Type.TEXT.defaultValue);
		
		ic = new InputConstraint(null);
		assertEquals(ic.getValue(), InputConstraint.Type.TEXT.defaultValue);
		
		ic = new InputConstraint("%text");
		assertEquals(ic.getValue(), InputConstraint.Type.TEXT.defaultValue);
		
		ic = new InputConstraint("%int");
		assertEquals(ic.getValue(), InputConstraint.Type.INT.defaultValue);
		
		ic = new InputConstraint("%double");
		assertEquals(ic.getValue(), InputConstraint.Type.DOUBLE.defaultValue);
		
		ic = new InputConstraint("%text(initial)");
		assertEquals(ic.getValue(), "initial");
		
		ic = new InputConstraint("%desc(text)%text");
		assertEquals(ic.getValue(), InputConstraint.Type.TEXT.defaultValue);
		
		ic = new InputConstraint("%text%desc(text)");
		assertEquals(ic.getValue(), InputConstraint.Type.TEXT.defaultValue);
		
		ic = new InputConstraint("%int%desc(text)");
		assertEquals(ic.getValue(), InputConstraint.Type.INT.defaultValue);
		
		// The int argument is converted, so the value is the Integer 3 and not the string "3".
		ic = new InputConstraint("%int(3)%desc(text)");
		assertEquals(ic.getValue(), new Integer(3));
		
		ic = new InputConstraint("%double%desc(text)");
		assertEquals(ic.getValue(), InputConstraint.Type.DOUBLE.defaultValue);
		
		// The double argument becomes a Double, so "2" reads back as 2.0.
		ic = new InputConstraint("%double(2)%desc(text)");
		assertEquals(ic.getValue(), Double.valueOf("2"));
		
		ic = new InputConstraint("%radio(a|b|c)%desc(text)");
		// With no option marked by @, a radio has no value.
		assertTrue(ic.getValue() == null);
		
		// The @ must come before the option; "a@" selects nothing.
		ic = new InputConstraint("%radio(a@|b|c)%desc(text)");
		assertTrue(ic.getValue() == null);
		
		ic = new InputConstraint("%radio(@a|b|c)%desc(text)");
		assertEquals(ic.getValue(), "a");

		ic = new InputConstraint("%radio(a|b|@c)%desc(text)");
		assertEquals(ic.getValue(), "c");
		
		ic = new InputConstraint("%radio(a|@b|c)%desc(text)");
		assertEquals(ic.getValue(), "b");
		
		// A check value is always a List, and it is empty when no option is marked.
		ic = new InputConstraint("%check(a|b|c)%desc(text)");
		assertTrue(ic.getValue() instanceof List<?>);
		assertEquals(((List<?>)ic.getValue()).size(), 0);
		
		ic = new InputConstraint("%check(a|@b|c)%desc(text)");
		assertTrue(ic.getValue() instanceof List<?>);
		assertEquals(((List<?>)ic.getValue()).size(), 1);
		assertEquals( ((List<?>) ic.getValue()).get(0) , "b");
		
		// Selected options come back in the order they were listed: b, then c.
		ic = new InputConstraint("%check(a|@b|@c)%desc(text)");
		assertTrue(ic.getValue() instanceof List<?>);
		assertEquals(((List<?>)ic.getValue()).size(), 2);
		assertEquals( ((List<?>) ic.getValue()).get(0) , "b");
		assertEquals( ((List<?>) ic.getValue()).get(1) , "c");
		
	}
	
	@Test
	public void testPossibleValues()  throws BadInputConstraintFormat {
		// Options stay as strings even when they look numeric.
		InputConstraint ic = new InputConstraint("%radio(50|60|70)");
		List<?> possible = (List<?>)ic.getPossibleValues();
		assertEquals(possible.size(), 3);
		assertEquals(possible.get(0), "50");
		assertEquals(possible.get(1), "60");
		assertEquals(possible.get(2), "70");
		
		ic = new InputConstraint("%check(50|60|70)");
		possible = (List<?>)ic.getPossibleValues();
		assertEquals(possible.size(), 3);
		assertEquals(possible.get(0), "50");
		assertEquals(possible.get(1), "60");
		assertEquals(possible.get(2), "70");
		
		// Only radio and check have an option list; for text, int and double the argument is the
		// initial value and the option list is null.
		ic = new InputConstraint("%text(50|60|70)");
		assertTrue(ic.getPossibleValues() == null);
		
		ic = new InputConstraint("%int(5)");
		assertTrue(ic.getPossibleValues() == null);
		
		ic = new InputConstraint("%double(50)");
		assertTrue(ic.getPossibleValues() == null);
		
	}
	
	@Test
	public void testEscapedValue() throws BadInputConstraintFormat {
		// Arguments are unescaped on parse, so "&#37;" reads back as "%".
		InputConstraint ic = new InputConstraint("%text(50&#37;)%desc(&#37; errors)");
		assertEquals(ic.getValue(), "50%");
		assertEquals(ic.getDescription(), "% errors");
		
		ic.setValue("60%");
		// buildICString writes %desc first and the type token second, whatever the input order,
		// and escapes % again in both arguments.
		assertEquals(ic.buildICString(), "%desc(&#37; errors)%text(60&#37;)");
		
		ic = new InputConstraint("%radio(50&#37;|60&#37;|70&#37;)");
		List<?> possible = (List<?>)ic.getPossibleValues();
		assertEquals(possible.get(0), "50%");
		assertEquals(possible.get(1), "60%");
		assertEquals(possible.get(2), "70%");
		
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void testIllegalValues() throws BadInputConstraintFormat{
		// 50.1 cannot be parsed as an int, so the constructor throws.
		new InputConstraint("%int(50.1)");
	}

	@Test(expected=IllegalArgumentException.class)
	public void testIllegalValues2() throws BadInputConstraintFormat{
		InputConstraint ic =new InputConstraint("%int(50)");
		// An int constraint rejects a String value even when its text is a valid number.
		ic.setValue("50");
	}

	@Test(expected=IllegalArgumentException.class)
	public void testIllegalValues3() throws BadInputConstraintFormat{
		InputConstraint ic = new InputConstraint("%check(50|60|70)");
		// A check value must be chosen from its options; 80 is not one of them.
		ic.setValue("80");
	}

	@Test(expected=IllegalArgumentException.class)
	public void testIllegalValues4() throws BadInputConstraintFormat{
		InputConstraint ic = new InputConstraint("%check(50|60|70)");
		// A check constraint does not accept null as a value.
		ic.setValue(null);
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void testIllegalValues5() throws BadInputConstraintFormat{
		InputConstraint ic = new InputConstraint("%text(50)");
		// A text constraint rejects null; compare the empty string in testLegalValues4.
		ic.setValue(null);
	}
	
	public void testLegalValues() throws BadInputConstraintFormat{
		// radio(only selection)
		InputConstraint ic = new InputConstraint("%radio(50|60|70)");
		ic.setValue(null);
		assertTrue(ic.getValue() == null);
	}
	
	public void testLegalValues2() throws BadInputConstraintFormat{
		// int - can be default
		InputConstraint ic = new InputConstraint("%int(50|60|70)");
		ic.setValue(null);
		assertTrue(ic.getValue() == null);
	}
	
	public void testLegalValues3() throws BadInputConstraintFormat{
		// double - can be default
		InputConstraint ic = new InputConstraint("%double(50|60|70)");
		ic.setValue(null);
		assertTrue(ic.getValue() == null);
	}
	
	public void testLegalValues4() throws BadInputConstraintFormat{
		// text - can be empty
		InputConstraint ic = new InputConstraint("%text(50|60|70)");
		ic.setValue("");
		assertTrue(ic.getValue() == null);
	}
	
	public void testDefaultValuesLegal() throws BadInputConstraintFormat{
		for(InputConstraint.Type type: InputConstraint.Type.values()){
			// Builds "%" + code + "(50)" for each type, so one argument is parsed as a value for
			// text, int and double and as a one-option list for radio and check.
			InputConstraint ic =  new InputConstraint("%"+type.code+"(50)");
			ic.setValue(type.defaultValue);
			// The identity test comes first, so a null default short-circuits before equals would
			// be called on it.
			assertTrue(ic.getValue() == type.defaultValue || type.defaultValue.equals(ic.getValue()));
		}
	}
	
	
	
	
}
