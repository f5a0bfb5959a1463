package com.evrator.pdf.model;

/**
 * One search hit: its page, the phrase around it, the index of its first character on the page,
 * one rect (left, top, right, bottom) per line it spans, and the word searched.
 */
public class FindResultItem {

	private int pageIndex;
	private String text;
	private int firstCharIndex;
	private float[][] rects;
	private String word;

	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getFirstCharIndex() {
		return firstCharIndex;
	}
	public void setFirstCharIndex(int firstCharIndex) {
		this.firstCharIndex = firstCharIndex;
	}
	public float[][] getRects() {
		return rects;
	}
	public void setRects(float[][] rects) {
		this.rects = rects;
	}
	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
}
