/*
 * Holds one wiki search hit as plain get/set properties: the title, a text extract, the page URL
 * and the index of the language it was searched in, all filled by WikiSearchTask.
 */
package com.mibetia.dict.wiki;

public class WikiResult {
  private String title;

  private String extract;

  private String url;

  private int lang;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getExtract() {
    return extract;
  }

  public void setExtract(String extract) {
    this.extract = extract;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getLang() {
    return lang;
  }

  public void setLang(int lang) {
    this.lang = lang;
  }
}
