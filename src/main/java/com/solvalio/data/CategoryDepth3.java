/*
 * Holds a third-level category entry: cate1 to cate3, name, and null-default url.
 */
package com.solvalio.data;

public class CategoryDepth3
{
	public String cate1;
	public String cate2;
	public String cate3;
	public String name;
	public String url = null;
}
