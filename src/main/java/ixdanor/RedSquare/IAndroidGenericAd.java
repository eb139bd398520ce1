/*
 * Declares the calls an ad wrapper must answer: activity lifecycle forwarding, loading, and
 * showing or placing the ad.
 */
package ixdanor.RedSquare;

public interface IAndroidGenericAd 
{
	public void OnStart(); 
	public void OnStop(); 
	public void OnResume(); 
	public void OnPause(); 
	public void OnDestroy(); 
	public void Load(); 
	public boolean IsLoaded();
	public void SetVisible(boolean visible);
	public void SetAlignament(int align);
	public boolean IsVisible();
}
