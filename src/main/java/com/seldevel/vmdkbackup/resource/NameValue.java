/*
 * Bean pairing a name, an optional translation key for that name, and a value of any type. When
 * Jackson serializes it, fields that are null are left out.
 */
package com.seldevel.vmdkbackup.resource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NameValue {
	private String name;
	private String nameTranslationKey;
	private Object value;
	
	
	public NameValue() {
		super();
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getNameTranslationKey() {
		return nameTranslationKey;
	}


	public void setNameTranslationKey(String key) {
		nameTranslationKey = key;
	}


	public Object getValue() {
		return value;
	}


	public void setValue(Object value) {
		this.value = value;
	}
}
