/*
 * Body of the terms call; Gson fills content from the response.
 */
package in.bratelor.apptrials.module.f;

public class TermsResponse {
    public String content;
}
