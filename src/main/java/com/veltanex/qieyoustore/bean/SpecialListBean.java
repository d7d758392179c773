/*
 * Data holder for a product list response: a code string plus a list of ItemBean entries, one per
 * product with name, category, stock, prices, score, coordinates and comment count. Every field is
 * a String, matching the sample below where numbers arrive quoted.
 */
package com.veltanex.qieyoustore.bean;

import java.util.List;

public class SpecialListBean {
	
	public String code;
	public List<ItemBean> msg;
	
	public class ItemBean{
		public String product_id;
		public String product_name;
		public String category_id;
		public String category;
		public String quantity;
		public String state;
		public String thumb;
		public String bought_count;
		public String old_price;
		public String price;
		public String score;
		public String lat;
		public String lon;
		public String comments;
		public String bdgps;
		public String content;
	}
	
//	{
//	    "product_id": "5",
//	    "product_name": "椰汁啤",
//	    "category_id": "50",
//	    "category": "啤酒",
//	    "quantity": "10",
//	    "state": "0",
//	    "thumb": "",
//	    "bought_count": "9",
//	    "old_price": "56.00",
//	    "price": "55.00",
//	    "score": "0",
//	    "lat": "40.078259",
//	    "lon": "116.31688",
//	    "comments": "4",
//	    "bdgps": "",
//	    "content": "QQ截图20151021114924.png"
//	}


}
