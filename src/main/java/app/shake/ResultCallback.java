// Two-outcome callback: onSuccess with the result, or onFailure with the reason.
package app.shake;

/**
 * AdNetwork uses it as Double/String for caching and AdCampaign/String for containers and banners.
 */
public interface ResultCallback<S, F> {

    void onSuccess(S result);

    void onFailure(F error);
}
