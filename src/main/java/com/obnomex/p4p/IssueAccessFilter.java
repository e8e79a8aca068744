/*
 * One implementation decides, per issue, both whether it is offered and which tags go with it.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Issue;

/** Which issues the app offers, and the access tags it reads them under. */
public interface IssueAccessFilter {
    boolean accepts(Issue issue);

    String[] getAccessTags(Issue issue);
}
