package com.solvalio.data;

public class CategoryDepth4
{
	public String cate1;//1급카테고리
	public String cate2;//2급카테고리
	public String cate3;//3급카테고리
	public String cate4;//4급카테고리
	public String name;//카테고리명
	/**
	 * url is the only field initialised, and it stays null until set.
	 */
	public String url = null;
}
