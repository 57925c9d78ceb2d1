/*
 * Holds the notification registration state that PapyNotifyDataManager saves and loads: the
 * current and previous device token, the current and previous user code, and whether the current
 * state still has to be sent. All strings start empty and the not-sent flag starts true, so a new
 * record counts as unsent.
 */
package jp.co.renvelor.papylessapps.notify;

public class PapyNotifyData {

	private String dev_token = "";
    private String old_dev_token = "";
	private String usc = "";
    private String old_usc = "";
    private boolean flg_not_send = true;

	public PapyNotifyData(){};

	/**
	 * The old token and old user code are reset to empty; callers set them afterwards if needed.
	 */
	public PapyNotifyData(String dev_token,String usc,boolean flgNotSend){
		this.dev_token = dev_token;
        this.old_dev_token = "";
		this.usc = usc;
        this.old_usc = "";
        this.setFlgNotSend(flgNotSend);
	}

	public String getDevToken(){
		return this.dev_token;
	}

    public String getOldDevToken(){
        return this.old_dev_token;
    }

	public String getUsc(){
		return this.usc;
	}

    public String getOldUsc(){
        return this.old_usc;
    }

    public boolean getFlgNotSend(){
        return this.flg_not_send;
    }

	public void setDev_token(String dev_token) {
		this.dev_token = dev_token;
	}

    public void setOldDev_token(String old_dev_token) {
        this.old_dev_token = old_dev_token;
    }

    public void setUsc(String usc) {
        this.usc = usc;
    }

    public void setOldUsc(String usc) {
        this.old_usc = usc;
    }

    public void setFlgNotSend(boolean flg) {
        this.flg_not_send = flg;
    }
}
