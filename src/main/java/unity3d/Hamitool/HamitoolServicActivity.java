/*
 * Unity player activity that creates the Unity environment, then publishes itself through
 * HamitoolService's static activity field and creates the service singleton. It passes every
 * activity result on to HamitoolService.onActivityResult.
 */
package unity3d.Hamitool;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class HamitoolServicActivity extends UnityPlayerActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 創建Unity環境
		super.onCreate(savedInstanceState); 	
		HamitoolService._HamitoolServicActivity = this;
		new HamitoolService();
	}
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    	HamitoolService.onActivityResult(reqCode, resultCode, data);
    } 
}
