/** <p>Communication constants for the server scripts.</p>
	
*/

interface ServerConstants
{	
	////////////
	// CODES  //
	////////////	

	public static final int STATE_FLAG_4		= 4;
	/**
	 * Status codes: STATE_OK, STATE_FAILED and STATE_PENDING are 0, 1 and 2, while STATE_DENIED
	 * has the value 4, the same as STATE_FLAG_4, so a test for 4 matches both names.
	 */
	public static final int STATE_OK			= 0;
	public static final int STATE_FAILED		= 1;
	public static final int STATE_PENDING		= 2;
	public static final int STATE_DENIED		= 4;
	
	///////////
	// TOKEN //
	///////////	

	public static final String TOKEN_MARK_0		= "+0+";
	/**
	 * Each mark is a number wrapped in SEPARATOR_PLUS. The closing plus keeps "+2+" from matching
	 * inside "+20+", because in "+20+" the 2 is followed by 0, not by a plus.
	 */
	public static final String TOKEN_MARK_1		= "+1+";
	public static final String TOKEN_MARK_2		= "+2+";
	public static final String TOKEN_MARK_3		= "+3+";
	public static final String TOKEN_MARK_4		= "+4+";
	public static final String TOKEN_MARK_5		= "+5+";
	public static final String TOKEN_MARK_6		= "+6+";
	public static final String TOKEN_MARK_7		= "+7+";
	public static final String TOKEN_MARK_8		= "+8+";
	public static final String TOKEN_MARK_9		= "+9+";
	public static final String TOKEN_MARK_20	= "+20+";

	public static final String SEPARATOR_PLUS	= "+";
	/**
	 * This is three SEPARATOR_PLUS in a row, so a search for the single separator also finds
	 * matches inside this one and inside every token mark.
	 */
	public static final String SEPARATOR_TRIPLE	= "+++";

	////////////
	// SCRIPT //
	////////////

	// Authentication
	public static final String AUTH_SESSION_SCRIPT		= "fts_auth_sid.php";
	/**
	 * The script constants hold bare file names with no host or directory part.
	 */
	public static final String AUTH_REGISTER_SCRIPT 	= "fts_auth_reg_ftsc.php";
	public static final String AUTH_USER_SCRIPT			= "fts_auth_user_ftsc.php";
	public static final String AUTH_LOGOFF_SCRIPT		= "fts_auth_logoff.php";	

	// File
	public static final String FILE_CREATE_SCRIPT	= "fts_file_create.php";
	public static final String FILE_READ_SCRIPT		= "fts_file_read.php";

	// Mail
	public static final String MAIL_SEND_SCRIPT		= "fts_mail_send.php";
	public static final String MAIL_DELETE_SCRIPT	= "fts_mail_delete.php";
	public static final String MAIL_POLL_SCRIPT		= "fts_mail_poll.php";
	public static final String MAIL_READ_SCRIPT		= "fts_mail_read.php";
	public static final String MAIL_POST_SCRIPT		= "fts_mail_post.php";

	// Gallery
	public static final String HTML_LIST_SCRIPT		= "fts_html_list.php";
	public static final String HTML_READ_SCRIPT		= "fts_html_read.php";
	public static final String HTML_DELETE_SCRIPT	= "fts_html_delete.php";
	public static final String HTML_PUBLISH_SCRIPT	= "fts_html_publish.php";
	public static final String HTML_PREVIEW_SCRIPT	= "fts_html_preview.php";

	// Preferences
	public static final String PREF_STORE_SCRIPT	= "fts_pref_store.php";

	// Library	
	public static final String LIB_READ_SCRIPT	= "fts_read_lib.php";

	// Error Reporting
	public static final String ERROR_LOG_SCRIPT	= "fts_err_log.php";

} // interface ServerConstants
