package ie.dalmetix.ie.spin1038.android.helpers;

import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.util.List;

/**
 * Carries the episode list from ActivityPodcastEpisodes back to FragmentPodcastDetail, outside the
 * result intent.
 */
public class PodcastDataResult {

    private static final PodcastDataResult instance = new PodcastDataResult();

    private List<Podcast> data;

    public static PodcastDataResult getInstance() {
        return instance;
    }

    public List<Podcast> getData() {
        return data;
    }

    public void setData(List<Podcast> data) {
        this.data = data;
    }
}
