/*
 * Property keys supply their own default value through one method.
 */
package properties;

import java.io.Serializable;

public interface Property<T> extends Serializable{
	public abstract T getDefaultPropertyValue();
}
