package com.belrito.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class represents the value supported by the JSON data format.
 *
 */
public class Variant {
	static {
		// Runs once when the class initializes, before any Variant is constructed.
		nativeInit();
	}

	private native static boolean nativeInit();

	public static final int TYPE_NULL = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_RAW_DATA = 3;
	public static final int TYPE_LIST = 4;
	public static final int TYPE_PROPERTY_MAP = 5;

	/**
	 * Only the field matching m_type holds a value: each setter sets the type and clears every
	 * other field.
	 */
	private int m_type;

	private long m_intVal;
	private String m_strVal;
	private byte[] m_rawVal;
	private List<Variant> m_listVal;
	private HashMap<String, List<Variant>> m_propMapVal;

	/**
	 * Creates a Variant object with a NULL value.
	 */
	public Variant() {
		setNull();
	}

	/**
	 * Creates a Variant object with an integer value.
	 *
	 * @param intVal An integer value.
	 */
	public Variant(long intVal) {
		setInt(intVal);
	}

	/**
	 * Creates a Variant object with a string value.
	 *
	 * @param strVal A string value.
	 */
	public Variant(String strVal) {
		setString(strVal);
	}

	/**
	 * Creates a Variant object with a binary data value.
	 *
	 * @param rawVal A raw data.
	 */
	public Variant(byte[] rawVal) {
		setRawData(rawVal);
	}

	/**
	 * Creates a Variant object with a list of objects.
	 *
	 * @param listVal A list of objects.
	 */
	public Variant(List<Variant> listVal) {
		setList(listVal);
	}

	/**
	 * Creates a Variant object with a simple hash map.
	 *
	 * @param propMapVal A hash map.
	 */
	public Variant(HashMap<String, List<Variant>> propMapVal) {
		setPropertyMap(propMapVal);
	}

	/**
	 * Returns variant type.
	 *
	 * @return variant type
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * Returns the integer value.
	 *
	 * @return integer value
	 *
	 * @exception TypeException if the current value is neither an integer nor a numeric string.
	 */
	public long getInt() throws TypeException {
		// A string holding a base-10 long also reads as an integer, e.g. "42" gives 42. "4.2" or
		// an empty string falls through and throws.
		if (m_type == TYPE_STRING) {
			try {
				return Long.parseLong(m_strVal, 10);
			} catch (NumberFormatException e) {
				// not a number, falls through to the type check
			}
		}
		if (m_type != TYPE_INTEGER) {
			throw new TypeException("Wrong variant type");
		}
		return m_intVal;
	}

	/**
	 * Returns the string value.
	 *
	 * @return string value
	 *
	 * @exception TypeException if the type of the current value is other than string or integer.
	 */
	public String getString() throws TypeException {
		// Integers convert, e.g. 42 gives "42". A string variant set to null returns null without
		// throwing.
		if (m_type != TYPE_STRING && m_type != TYPE_INTEGER) {
			throw new TypeException("Wrong variant type");
		}
		if (m_type == TYPE_STRING) {
			return m_strVal;
		}

		return Long.toString(m_intVal);
	}

	/**
	 * Returns the string value or <code>null</code> if the value can't be converted to string.
	 *
	 * @return the string value or <code>null</code> if the value can't be converted to string.
	 */
	public String asString() {
		// Swallows the TypeException, so null covers both an unconvertible type and a null string
		// value.
		try {
			return getString();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the data of binary object.
	 *
	 * @return the binary data.
	 *
	 * @exception TypeException if the type of the current value is others than binary data.
	 */
	public byte[] getRawData() throws TypeException {
		if (m_type != TYPE_RAW_DATA) {
			throw new TypeException("Wrong variant type");
		}
		return m_rawVal;
	}

	/**
	 * Returns the list of objects.
	 *
	 * @return the list of objects.
	 *
	 * @exception TypeException if the type of the current value is others than List.
	 */
	public List<Variant> getList() throws TypeException {
		if (m_type != TYPE_LIST) {
			throw new TypeException("Wrong variant type");
		}
		// Setters store the given reference and getters return it unchanged, so changes made
		// through it show in this Variant.
		return m_listVal;
	}

	/**
	 * Returns the property map value.
	 *
	 * @return the property map value.
	 *
	 * @exception TypeException if the type of the current value is others than property map.
	 */
	public HashMap<String, List<Variant>> getPropertyMap() throws TypeException {
		if (m_type != TYPE_PROPERTY_MAP) {
			throw new TypeException("Wrong variant type");
		}
		return m_propMapVal;
	}

	/**
	 * Sets the current object with a NULL value.
	 */
	public void setNull() {
		m_type = TYPE_NULL;
		m_intVal = 0;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
		m_propMapVal = null;
	}

	public void setInt(long intVal) {
		m_type = TYPE_INTEGER;
		m_intVal = intVal;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
		m_propMapVal = null;
	}

	/**
	 * Sets the current object to the string value.
	 *
	 * @param strVal A string value.
	 */
	public void setString(String strVal) {
		m_type = TYPE_STRING;
		m_strVal = strVal;
		m_rawVal = null;
		m_intVal = 0;
		m_listVal = null;
		m_propMapVal = null;
	}

	/**
	 * Sets the current object to the binary data value.
	 *
	 * @param rawVal A binary data value.
	 */
	public void setRawData(byte[] rawVal) {
		m_type = TYPE_RAW_DATA;
		m_strVal = null;
		m_rawVal = rawVal;
		m_intVal = 0;
		m_listVal = null;
		m_propMapVal = null;
	}

	/**
	 * Sets the current object to the list value.
	 *
	 * @param listVal A list of objects value.
	 */
	public void setList(List<Variant> listVal) {
		m_type = TYPE_LIST;
		m_listVal = listVal;
		m_intVal = 0;
		m_strVal = null;
		m_rawVal = null;
		m_propMapVal = null;
	}

	/**
	 * Sets the current object to the property map value.
	 *
	 * @param propMapVal A property map value.
	 */
	public void setPropertyMap(HashMap<String, List<Variant>> propMapVal) {
		m_type = TYPE_PROPERTY_MAP;
		m_propMapVal = propMapVal;
		m_intVal = 0;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
	}

	@Override
	public boolean equals(Object val) {
		if (this == val) {
			return true;
		}
		if (!(val instanceof Variant)) {
			return false;
		}
		Variant var = (Variant) val;
		// The type is compared first, so Variant("42") does not equal Variant(42) even though
		// getInt returns 42 for both.
		if (getType() != var.getType()) {
			return false;
		}
		try {
			switch (m_type) {
			case TYPE_NULL:
				return true;
			case TYPE_STRING:
				return equals(getString(), var.getString());
			case TYPE_INTEGER:
				return getInt() == var.getInt();
			case TYPE_RAW_DATA:
				return Arrays.equals(getRawData(), var.getRawData());
			case TYPE_LIST:
				return equals(getList(), var.getList());
			case TYPE_PROPERTY_MAP:
				return equals(getPropertyMap(), var.getPropertyMap());
			default:
				return false;
			}
		} catch (TypeException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Mixes in the type and then the value, so variants that compare equal also hash equal.
		int var = 17;
		var = var * 31 + m_type;
		switch (m_type) {
			case TYPE_NULL:
				break;
			case TYPE_STRING:
				var = (var * 31) + (m_strVal == null ? 0 : m_strVal.hashCode());
				break;
			case TYPE_INTEGER:
				var = (var * 31) + (Long.valueOf(m_intVal).hashCode());
				break;
			case TYPE_RAW_DATA:
				var = (var * 31) + (Arrays.hashCode(m_rawVal));
				break;
			case TYPE_LIST:
				var = (var * 31) + (m_listVal == null ? 0 : m_listVal.hashCode());
				break;
			case TYPE_PROPERTY_MAP:
				var = (var * 31) + (m_propMapVal == null ? 0 : m_propMapVal.hashCode());
				break;
			default:
				break;
		}
		return var;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		switch (m_type) {
		case TYPE_NULL:
			sb.append("Null");
			break;
		case TYPE_STRING:
			sb.append("String/").append(m_strVal);
			break;
		case TYPE_INTEGER:
			sb.append("Integer/").append(m_intVal);
			break;
		case TYPE_RAW_DATA:
			sb.append("RawData/").append(Arrays.toString(m_rawVal));
			break;
		case TYPE_LIST:
			sb.append("List/");
			boolean z = true;
			for (Variant pair : m_listVal) {
				if (false == z) {
					sb.append("; ");
				}
				sb.append(pair);
				z = false;
			}
			break;
		case TYPE_PROPERTY_MAP:
			sb.append("PropertyMap/");
			z = true;
			// Entries print in HashMap order, one per list item, e.g.
			// "(PropertyMap/a=>(Integer/1); a=>(Integer/2))".
			Vector<Map.Entry<String, List<Variant>>> elements = new Vector<Map.Entry<String, List<Variant>>>(m_propMapVal.entrySet());
			for (Map.Entry<String, List<Variant>> e : elements) {
				List<Variant> v = e.getValue();
				for (Variant pair : v)
				{
					if (false == z) {
						sb.append("; ");
					}
					sb.append(e.getKey()).append("=>").append(pair);
					z = false;
				}
			}
			break;
		default:
			sb.append("Invalid");
			break;
		}

		sb.append(')');
		return sb.toString();
	}

	public Variant getSubValue(String path) {
		return getSubValue(path, -1);
	}

	/**
	 * The path splits on '/'. "name" picks the first item of name's list, "name[2]" the item at
	 * index 2, and "name*" every item. An empty path returns this only if type is -1 or matches. A
	 * non-empty path on a non-map returns null.
	 */
	public Variant getSubValue(String path, int type) {
		Variant retval = null;

		try {
			if ((path == null) || path.isEmpty()) {
				if ((type == -1) || (type == getType())) {
					retval = this;
				}
			} else if (getType() == TYPE_PROPERTY_MAP) {
				int pos;
				int array = -1;
				boolean decompose = false;
				boolean selectAll = false;
				String name = null;
				String remainder = null;

				/*
				 * Calculate prefix and suffix
				 */

				pos = path.indexOf('/', 0);
				if (pos == -1) {
					name = path;
				} else {
					name = path.substring(0, pos);
				}
				if (pos == -1) {
					remainder = "";
				} else {
					remainder = path.substring(pos + 1);
				}

				/*
				 * check if name = "a*"
				 */

				if ((name == null) || name.isEmpty()) {
					/* filter is not properly formed */
					return retval;
				}

				if (name.charAt(name.length() - 1) == '*') {
					/*
					 * process all items from map or array
					 */

					selectAll = true;
					// MAX_VALUE keeps the loop bound from stopping early, so every list item is
					// visited.
					array = Integer.MAX_VALUE;
					// Only a TYPE_LIST request enables decomposition; for any other type a "name*"
					// segment returns null.
					if (type == TYPE_LIST) {
						decompose = true;
					}

					/* strip '*' */
					name = name.substring(0, name.length() - 1);
				} else if (name.charAt(name.length() - 1) == ']') {
					/*
					 * check if name == "a[1]"
					 */

					pos = name.indexOf('[', 0);
					// Without '[', as in "a]", or with a non-numeric subscript like "a[x]",
					// decompose stays false and the result is null.
					if (pos != -1) {
						String ss = name.substring(pos + 1, name.length() - 1);

						name = name.substring(0, pos);

						/*
						 * the name carries an index subscript
						 */

						try {
							array = Integer.parseInt(ss);
							decompose = true;
						} catch (NumberFormatException e) {
						}
					}
				} else {
					/* a plain name selects the first item */
					array = 0;
					decompose = true;
				}

				/*
				 * process map
				 */

				if (decompose) {
					int index;
					HashMap<String, List<Variant>> map = getPropertyMap();
					List<Variant> value = (map == null) ? null : map.get(name);
					Variant child = null;
					List<Variant> runnings = selectAll ? (new ArrayList<Variant>()) : null;

					/*
					 * process all items from the list
					 */

					for (index = 0; (value != null) && (index < value.size()) && (index <= array); ++index) {
						/*
						 * we are processing if we are looking for all items or
						 * if index == top
						 */

						if (selectAll || (index == array)) {
							/*
							 * get item by index
							 */
							child = value.get(index);

							/*
							 * process if there is some suffix to be processed
							 */
							if (selectAll) {
								// Each item resolves the remainder with no type filter. Only
								// non-null results are collected, and none at all gives null.
								child = child.getSubValue(remainder, -1);
								if (child != null) {
									runnings.add(child);
								}
							} else {
								// The requested type is checked only once the remainder is empty,
								// so it filters the last segment alone.
								Variant v = child.getSubValue(remainder, type);
								return v;
							}
						}
					}

					return selectAll && (false == runnings.isEmpty()) ? new Variant(runnings) : null;
				}
			}
		} catch (TypeException e) {
		}

		return retval;
	}

	/**
	 * Null-safe equality: two nulls are equal, and exactly one null is not.
	 */
	private static boolean equals(Object val1, Object val2) {
		if (val1 == val2) {
			return true;
		}
		if (val1 == null || val2 == null) {
			return false;
		}
		return val1.equals(val2);
	}

	/**
	 * This exception is thrown by Variant when the value in a Variant is accessed with a wrong type.
	 *
	 */
	public static class TypeException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Constructs a TypeException with the specified detail message.
		 *
		 * @param message the message of the exception.
		 */
		public TypeException(String message){
			super(message);
		}
	}
}
