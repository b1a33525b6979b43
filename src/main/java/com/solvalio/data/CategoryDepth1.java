/*
 * Holds a top-level category entry: cate1, name, and url defaulting to null.
 */
package com.solvalio.data;

public class CategoryDepth1
{
	public String cate1;
	public String name;
	public String url = null;
}
