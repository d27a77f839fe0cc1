package dalrevo.tools;

/** One face (emoji) of the chat's face panel: its picture. */
public class FaceDescript {
	public int m_res_id;

	public FaceDescript(int resId) {
		m_res_id = resId;
	}
}
