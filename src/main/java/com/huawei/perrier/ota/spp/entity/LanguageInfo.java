/*
 * Holds a language name, a priority and a list of language strings in which case-insensitive
 * duplicates are rejected.
 */
package com.huawei.perrier.ota.spp.entity;

import java.util.ArrayList;

public class LanguageInfo extends BaseModel {

	String languageName;
	int priority;
	ArrayList<String> languages = new ArrayList<>();

	private boolean containsLanguage(String language) {
		if (languages.size() == 0) {
			return false;
		}
		for (String lang : languages) {
			if (lang.equalsIgnoreCase(language)) {
				return true;
			}
		}
		return false;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	/**
	 * Returns the live list, so callers that add to it directly skip the duplicate check in
	 * addLanguage.
	 */
	public ArrayList<String> getLanguages() {
		return languages;
	}

	public void addLanguage(String language) {
		if (!containsLanguage(language)) {
			languages.add(language);
		}
	}
}
