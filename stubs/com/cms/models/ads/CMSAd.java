// Stand-in for the ad-mediation SDK's native ad model; this build has no ads, so none is made.
package com.cms.models.ads;

public class CMSAd {
}
