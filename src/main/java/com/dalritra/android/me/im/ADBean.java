package com.dalritra.android.me.im;

import java.util.List;

/**
 * The notice banner's answer: {"result":"1","body":[{"title","imgUrl","url"}]}; result "1" means
 * success. Each item is one banner page: its picture, its caption and the page it opens.
 */
public class ADBean {
	private String result;
	private List<Ad> body;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public List<Ad> getBody() {
		return body;
	}

	public void setBody(List<Ad> body) {
		this.body = body;
	}

	public static class Ad {
		private String title;
		private String imgUrl;
		private String url;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public void setImgUrl(String imgUrl) {
			this.imgUrl = imgUrl;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
