package com.obnomex.p4p.issues;

import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;

/** Every issue the backend has released for the app, before the handler's filter. */
public class ReleasedIssueList extends ArrayList<Issue> {
}
