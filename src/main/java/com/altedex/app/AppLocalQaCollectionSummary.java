/*
 * Derives display counts for a local QA feed collection, treating a null collection as empty so
 * both results fall back to zero.
 */
package com.altedex.app;

/** Summary values for a local QA feed collection. */
final class AppLocalQaCollectionSummary {
  private AppLocalQaCollectionSummary() {
  }

  static int episodeCount(AppLocalQaFeedClient.Collection collection) {
    if (collection == null) {
      return 0;
    }
    return collection.episodes.size();
  }

  static int latestEpisodeNumber(AppLocalQaFeedClient.Collection collection) {
    int latest = 0;
    if (collection == null) {
      return latest;
    }
    // Takes the highest episodeNumber and skips null entries; an empty list, or numbers all at or
    // below zero, yields 0.
    for (AppLocalQaFeedClient.Episode episode : collection.episodes) {
      if (episode != null) {
        latest = Math.max(latest, episode.episodeNumber);
      }
    }
    return latest;
  }
}
