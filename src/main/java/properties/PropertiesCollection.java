package properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Properties can form a parent/child chain. Reads go to the deepest child first and then fall back
 * up through the parents, so the child's values take priority over the parent's.
 */
public abstract class PropertiesCollection {

	private Map<Object, Object> propertiesMap = new HashMap<Object, Object>();
	private Map<Object, Class<?>> typeRestrictions = new HashMap<Object, Class<?>>();
	private Map<Object, Set<Object>> valueRestrictions = new HashMap<Object, Set<Object>>();

	private PropertiesCollection child;
	private PropertiesCollection parent;


	/**
	 * Returns true iff this collection, its child chain or its parent chain
	 * contains the given key.
	 */
	public final boolean hasProperty(Object key) {
		// Unlike getProperty, this search covers both directions of the chain, so it can return
		// true for a key that a read through this object would not find.
		return childHasProperty(key) || parentHasProperty(key) || 
				propertiesMap.containsKey(key);
	}

	private final boolean selfHasProperty(Object key) {
		return propertiesMap.containsKey(key);
	}


	private final boolean childHasProperty(Object key) {
		if(child == null) return false;
		else {
			if(child.selfHasProperty(key)) {
				return true;
			}
			else return child.childHasProperty(key);
		}
	}

	private final boolean parentHasProperty(Object key) {
		if(parent == null) return false;
		else {
			if(parent.selfHasProperty(key)) {
				return true;
			}
			else return parent.parentHasProperty(key);
		}
	}

	public final Object getProperty(Object key) {
		// The read always starts at the end of the child chain, whatever object it is called on.
		if(child == null)
			return getSelfOrParentProperty(key, null);
		else
			return child.getProperty(key);
	}

	/**
	 * @param key
	 * @param defaultValue The value returned if no property is found for the given key 
	 * @return The property corresponding to the given key, or the given defaultValue if no value exists for that key
	 */
	public final Object getProperty(Object key, Object defaultValue) {
		if(child != null)
			return child.getProperty(key, defaultValue);
		else {
			return getSelfOrParentProperty(key, defaultValue);
		}
	}

	private final Object getSelfOrParentProperty(Object key, Object defaultValue) {
		// containsKey is used instead of a null check, so a key stored with a null value still
		// hides the parent's value.
		if(propertiesMap.containsKey(key)) {
			return propertiesMap.get(key);
		}
		else {
			if(parent == null) 
				return defaultValue;
			else 
				return parent.getSelfOrParentProperty(key, defaultValue);
		}
	}

	/**
	 * By calling super.setProperty(key, value), implementations of this class
	 * can actually set the given value for the given key.
	 */
	public void setProperty(Object key, Object value) throws IllegalModificationException {
		setPropertyCheckingRestrictions(key, value);
	}

	public void setPropertyIfPossible(Object key, Object value) {
		try {
			setProperty(key, value);
		} catch (IllegalModificationException e) {
		}
	}

	/**
	 * Implementations of this class can call this method in their
	 * setProperty(key, value) method to actually save the given value. However,
	 * this will fail if restrictions defined via
	 * addPropertyTypeRestriction(key, type) or
	 * addPropertyValueRestriction(key, values) are violated.
	 */
	protected final void setPropertyCheckingRestrictions(Object key, Object value) throws IllegalModificationException {
		if(typeRestrictions.containsKey(key)) {
			// The classes must match exactly, so a subclass instance is rejected; a null value
			// throws NullPointerException here.
			if(value.getClass() != typeRestrictions.get(key)) {
				throw new IllegalModificationException();
			}
		}
		if(valueRestrictions.containsKey(key)) {
			// Value checks go through the set's contains, so they depend on the values' equals and
			// hashCode.
			if(!valueRestrictions.get(key).contains(value)) {
				throw new IllegalModificationException();
			}
		}
		propertiesMap.put(key, value);
	}

	public final void addPropertyTypeRestriction(Object key, Class<?> type) throws IllegalModificationException {
		if(typeRestrictions.containsKey(key)) {
			// Only one type is kept per key, and the new one replaces the old; the new type must
			// be the stored type or a subtype of it.
			if(!typeRestrictions.get(key).isAssignableFrom(type)) {
				throw new IllegalModificationException();
			}
		}
		typeRestrictions.put(key, type);
	}

	public final void addPropertyValueRestriction(Object key, Set<Object> values) throws IllegalModificationException {
		if(values == null) throw new NullPointerException();
		if(valueRestrictions.containsKey(key)) {
			Set<Object> oldValues = valueRestrictions.get(key);
			// A value restriction can only narrow: every new value must already be allowed, so the
			// new set is a subset of the old one.
			for(Object newValue: values) {
				if(!oldValues.contains(newValue)) {
					throw new IllegalModificationException();
				}
			}
			valueRestrictions.put(key, values);
		}
		else {
			valueRestrictions.put(key, values);
		}
	}


	public final void setPropertiesChild(PropertiesCollection child) {
		// A collection takes at most one child; it must be unset before another one is attached.
		if(this.child != null) throw new ChildAlreadySetException();
		this.child = child;
		// The back link lets the child's lookups fall back to this collection.
		this.child.parent = this;
	}

	public final void unsetPropertiesChild() {
		child.parent = null;
		this.child = null;
	}

	/**
	 * @return whether values of active properties are delegated to a child object
	 *         while this object is active (as opposed to having the actual
	 *         properties stored in this object's own memory space)
	 */
	public final boolean hasPropertiesChild() {
		return child != null;
	}


	/**
	 * @see PropertiesCollection#setProperty(Object, Object)
	 */
	public static class IllegalModificationException extends Exception {
		private static final long serialVersionUID = 1L;
	}


	/**
	 * @see PropertiesCollection#setPropertiesChild(PropertiesCollection)
	 */
	public static class ChildAlreadySetException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

}
