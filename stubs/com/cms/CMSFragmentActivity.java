// Stand-in for the ad-mediation SDK's fragment activity: the same callbacks as CMSActivity.
package com.cms;

public class CMSFragmentActivity extends CMSActivity {
}
