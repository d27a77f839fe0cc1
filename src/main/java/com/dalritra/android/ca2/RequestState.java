package com.dalritra.android.ca2;

import com.dalritra.android.me.core.R;
import com.dalritra.android.util.StringUtils;

/**
 * The CA's state codes and the message the user sees for each.
 */
public enum RequestState {
	NORMAL(0, R.string.normal),
	/** The boot token has expired or is not known: log in again. */
	ACCOUNT_AUTHENTICATION_TIMEOUT(1, R.string.account_authentication_timeout),
	SERVER_UNKNOWN_EXCEPTION(2, R.string.server_unknown_exception),
	OPENCA_SERVICE_EXCEPTION(3, R.string.openca_service_exception),
	ACCOUNT_OR_PASSWORD_ERROR(4, R.string.account_or_password_error),
	NOT_SSL(5, R.string.not_ssl),
	CLIENT_EXCEPTION(6, R.string.client_exception),
	PASSWORD_DECRYPTION_FAILURE(7, R.string.password_decryption_failure),
	LOGIN_TIMEOUT(8, R.string.login_timeout),
	VERIFICATION_CODE_ERROR(9, R.string.verification_code_error),
	UNKNOWN(-1, R.string.unknown);

	private final int code;
	private final int nameRes;

	RequestState(int code, int nameRes) {
		this.code = code;
		this.nameRes = nameRes;
	}

	/** The state of a code; UNKNOWN for a code the CA does not define. */
	public static RequestState getRequestState(int code) {
		for (RequestState s : values()) {
			if (s.code == code) {
				return s;
			}
		}
		return UNKNOWN;
	}

	/** The message for the user. */
	public String getName() {
		return StringUtils.getResString(nameRes);
	}
}
