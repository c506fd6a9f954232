/* Stand-in for slf4j-tty's RecursiveStyleExpression, written from vmsee-do's calls: hands on to jline-style. */
package com.sshtools.slf4jtty;

import org.jline.style.StyleExpression;
import org.jline.utils.AttributedStringBuilder;

public class RecursiveStyleExpression {

	/**
	 * Appends text with its style expressions, such as @{bold x} and nested ones,
	 * rendered.
	 */
	public void evaluate(AttributedStringBuilder buffer, String text) {
		new StyleExpression().evaluate(buffer, text);
	}
}
