/*
 * Entry activity whose SDK base forwards to HamitoolServicActivity, and which lets the forward
 * proceed even when no data network is available.
 */
package unity3d.Hamitool;

import net.renvifen.hamiapps.sdk.ForwardActivity;

public class HamitoolActivity extends ForwardActivity {
	
	/*	轉往的目標Activity為HamitoolServicActivity
	 */
	@Override
	public Class getTargetActivity() {
		return HamitoolServicActivity.class;
	}
	

	/*	沒有可用的資料網路時仍然放行
	 */
	@Override
	public boolean passOnUnavailableDataNetwork() {
		return true;
	}

}
