/*
 * Callback that reports upload stage and percent progress, then the resulting image token.
 */
package com.cyvefen.android;

public interface ItemImageUploadTaskListener
{
	void onItemImageUploadTaskUpdated(int updatedStage, int updatedProgressPercent);
	
	void onItemImageUploadTaskCompleted(String imageToken);
}
