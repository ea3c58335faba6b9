/*
 * Adds the signed-in user's access token, open id and user id to the base form body. These are
 * read from the register info in SessionCache and shared by the requests that extend this class.
 */
package com.cyveto.pantv.api;

import app.config.FormRequest;

import com.cyveto.pantv.SessionCache;
import com.valvavia.base.util.LogUtil;

public class AuthPostRequest extends FormRequest {
	public AuthPostRequest() {
		logTag = AuthPostRequest.class.getSimpleName();
	}

	@Override
	protected boolean preparePostBody() {
		super.preparePostBody();

		// A null anywhere in this getter chain is caught and logged. Keys already put stay in
		// params, and the method still returns true, so the post goes out.
		try {
			params.put("access_token",
					SessionCache.getInstance().getRegisterInfo().getData()
							.getToken());

			params.put("open_id",
					SessionCache.getInstance().getRegisterInfo().getData()
							.getOpen_id());
			params.put("user_id",
					SessionCache.getInstance().getRegisterInfo().getData()
							.getUser_id() + "");
		} catch (Exception e) {
			LogUtil.error(logTag, "<preparePostBody> exception:"
					+ e.getMessage());
		}

		return true;
	}

}
