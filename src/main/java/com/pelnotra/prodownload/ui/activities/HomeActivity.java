package com.pelnotra.prodownload.ui.activities;

/**
 * The home screen: co holds its pages, promotions and ads.
 */
public abstract class HomeActivity extends BaseMusicActivity {
}
