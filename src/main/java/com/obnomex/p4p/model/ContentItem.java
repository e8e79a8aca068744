/*
 * Builds a content item from backend JSON in fromJson, which reads its settings and products and
 * then hands the "issues" array to addIssues. addIssues can also be called later to merge more
 * issues, each parsed with this item as its owner. getPreloadItems works on a sorted copy, so the
 * stored issue list keeps arrival order. The getters for products and issues return the live
 * lists.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.issues.Product;

import org.json.JSONArray;
import com.obnomex.p4p.Backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication of the app (e.g. a newspaper): its products, current issues, the URL of its
 * issue list (archive) and its reader settings.
 */
public class ContentItem {

    /** Size of the content item's issue list on the backend. */
    public static class IssueListInfo {
        protected final int count;

        public IssueListInfo(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    protected int id;
    protected String title;
    protected String issueListUrl;
    protected IssueListInfo issueListInfo;
    protected final List<Product> products = new ArrayList<>();
    protected final List<Issue> issues = new ArrayList<>();
    protected ReaderSettings readerSettings;
    protected String customTemplate;
    protected int templateId;

    public static ContentItem fromJson(JSONObject o) throws Exception {
        ContentItem item = new ContentItem();
        // id is required; getInt throws when it is missing. Product.fromJson also throws for a
        // product without an id, which fails the whole item.
        item.id = o.getInt("id");
        item.title = o.optString("title", "");
        item.issueListUrl = Backend.string(o, "issueListUrl");
        item.issueListInfo = new IssueListInfo(o.optInt("issueListCount", 0));
        // A missing readerSettings object still yields settings with their defaults, since
        // ReaderSettings.fromJson accepts null.
        item.readerSettings = ReaderSettings.fromJson(o.optJSONObject("readerSettings"));
        item.customTemplate = Backend.string(o, "customTemplate");
        item.templateId = o.optInt("templateId", 0);
        JSONArray products = o.optJSONArray("products");
        // The null check in the loop condition lets a missing products array mean no products.
        for (int i = 0; products != null && i < products.length(); i++) {
            item.products.add(Product.fromJson(products.getJSONObject(i)));
        }
        item.addIssues(o.optJSONArray("issues"));
        return item;
    }

    /** Adds the listed issues; one with an id already present replaces it. */
    public void addIssues(JSONArray list) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            // Issues parsed before a failing entry stay added, because nothing is rolled back.
            Issue issue = Issue.fromJson(list.getJSONObject(i), this);
            // Issues are matched by id only. The match is removed and the new issue appended, so a
            // replaced issue moves to the end, and among duplicates inside one list the later one
            // remains.
            for (int j = 0; j < issues.size(); j++) {
                if (issues.get(j).getId() == issue.getId()) {
                    issues.remove(j);
                    break;
                }
            }
            issues.add(issue);
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIssueListUrl() {
        return issueListUrl;
    }

    public IssueListInfo getIssueListInfo() {
        return issueListInfo;
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public ReaderSettings getReaderSettings() {
        return readerSettings;
    }

    public String getCustomTemplate() {
        return customTemplate;
    }

    public int getTemplateId() {
        return templateId;
    }

    /** Cover URLs of the newest issues, at most AppConfig.PRELOAD_LIMIT; none unless preloading is on. */
    public List<String> getPreloadItems() {
        List<String> urls = new ArrayList<>();
        if (!AppConfig.ENABLE_PRELOAD) {
            return urls;
        }
        List<Issue> sorted = new ArrayList<>(issues);
        sorted.sort(Issue.SORT_ORDER);
        for (Issue issue : sorted) {
            // The limit check comes before adding, so at most PRELOAD_LIMIT URLs are returned, and
            // issues without a cover are skipped without counting. With a limit of 2 and covers
            // null, a, b, c in newest-first order, the result is a, b.
            if (urls.size() >= AppConfig.PRELOAD_LIMIT) {
                break;
            }
            if (issue.getCoverUrl() != null) {
                urls.add(issue.getCoverUrl());
            }
        }
        return urls;
    }
}
