/*
 * Holds a second-level category entry: cate1 and cate2 path, name, null-default url.
 */
package com.solvalio.data;

public class CategoryDepth2
{
	public String cate1;
	public String cate2;
	public String name;
	public String url = null;
}
