/*
 * A plain holder filled through its setters with no checks: strings stay null until set, stateCode
 * stays 0 (which reads as ok), and login stays true.
 */
package com.dalritra.android.ca2;

/**
 * The signed-in user as the CA answers a boot-token request: state (0 = ok), the boot token and
 * the user's profile. login is the login screen's "ready for a login" flag (true at first).
 */
public class TokenBean {

	/**
	 * A CA code that RequestState.getRequestState maps to the user's message, e.g. 4 to
	 * ACCOUNT_OR_PASSWORD_ERROR; a code it does not define becomes UNKNOWN.
	 */
	private int stateCode;
	private String CAUserName;
	private String mobile;
	private String password;
	private String username;
	/**
	 * The boot token; a state of 1 (ACCOUNT_AUTHENTICATION_TIMEOUT) means it has expired or is not
	 * known, and the user must log in again.
	 */
	private String tokenCode;
	private String address;
	private String deptname;
	private String email;
	private String portralurl;
	private String telephone;
	private String depId;
	/**
	 * Starts true on each new bean; only setLogin changes it.
	 */
	private boolean login = true;

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getCAUserName() {
		return CAUserName;
	}

	public void setCAUserName(String CAUserName) {
		this.CAUserName = CAUserName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTokenCode() {
		return tokenCode;
	}

	public void setTokenCode(String tokenCode) {
		this.tokenCode = tokenCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDeptname() {
		return deptname;
	}

	public void setDeptname(String deptname) {
		this.deptname = deptname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPortralurl(String portralurl) {
		this.portralurl = portralurl;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getDepId() {
		return depId;
	}

	public void setDepId(String depId) {
		this.depId = depId;
	}

	public boolean isLogin() {
		return login;
	}

	/**
	 * Changing this flag leaves the token and the profile fields as they are.
	 */
	public void setLogin(boolean login) {
		this.login = login;
	}
}
