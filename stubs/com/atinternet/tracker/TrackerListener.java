/*
 * Stand-in for the AT Internet tracker SDK: see Tracker. The listener a tracker's user implements.
 */
package com.atinternet.tracker;

public interface TrackerListener {

	enum HitStatus {
		Failed, Success
	}

	void trackerNeedsFirstLaunchApproval(String mainDomain);

	void buildDidEnd(HitStatus status, String hitDescription);

	void sendDidEnd(HitStatus status, String hitDescription);

	void didCallPartner(String url);

	void warningDidOccur(String warningDescription);

	void saveDidEnd(String name);

	void errorDidOccur(String errorDescription);
}
