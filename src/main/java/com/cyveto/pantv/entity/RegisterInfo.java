/*
 * Holds a registration reply: the InfoBase fields plus a nested Data block with ids, tokens, a
 * numeric user id and a UserInfo profile. It has only getters and setters with no checks, so unset
 * strings read as null and an unset user_id reads as 0.
 */
package com.cyveto.pantv.entity;

import com.valvavia.base.entity.InfoBase;

public class RegisterInfo extends InfoBase {
	
	private Data data;

	public Data getData() {
		return data;
	}



	public void setData(Data data) {
		this.data = data;
	}



	/**
	 * Static nested, so instances are created without an outer RegisterInfo.
	 */
	public static class Data {
		private String open_id;
		private String temp_token;

		private String token;

		private UserInfo user;

		private long user_id;

		public String getOpen_id() {
			return open_id;
		}

		public String getTemp_token() {
			return temp_token;
		}

		public String getToken() {
			return token;
		}

		public UserInfo getUser() {
			return user;
		}

		public long getUser_id() {
			return user_id;
		}

		public void setOpen_id(String open_id) {
			this.open_id = open_id;
		}

		public void setTemp_token(String temp_token) {
			this.temp_token = temp_token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public void setUser(UserInfo user) {
			this.user = user;
		}

		public void setUser_id(long user_id) {
			this.user_id = user_id;
		}

		/**
		 * Profile block under Data; its values are stored exactly as set.
		 */
		public static class UserInfo {
			private String icon;

			private String phoneBind;

			private String userPassport;

			public String getIcon() {
				return icon;
			}

			public String getPhoneBind() {
				return phoneBind;
			}

			public String getUserPassport() {
				return userPassport;
			}

			public void setIcon(String icon) {
				this.icon = icon;
			}

			public void setPhoneBind(String phoneBind) {
				this.phoneBind = phoneBind;
			}

			public void setUserPassport(String userPassport) {
				this.userPassport = userPassport;
			}
		}
	}
}
