/*
 * Routes blocked-profile operations to the BlockedDao singleton. The block list and the
 * blocked-check read from its cache, while inserts, detail updates and deletions write through it.
 * A single lazily created instance owns a one-thread executor, so background inserts run one at a
 * time in the order they were submitted.
 */
package com.br.tallania.controller;

import com.br.tallania.dao.BlockedDao;
import com.br.tallania.entity.TalkChat;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockProfileController {
    private static BlockProfileController instance;
    private ExecutorService executor;

    private BlockProfileController() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static BlockProfileController getInstance() {
        if (instance == null) {
            instance = new BlockProfileController();
        }
        return instance;
    }

    public Collection<TalkChat> list() {
        return BlockedDao.getInstance().cache();
    }

    /**
     * Queues the insert on the single worker thread and returns at once; use add when the row must
     * exist before the caller continues.
     */
    public void addExecutor(final TalkChat talk) {
        executor.execute(() -> BlockedDao.getInstance().insert(talk));
    }

    public void add(final TalkChat talk) {
        BlockedDao.getInstance().insert(talk);
    }

    public void update(final TalkChat talk) {
        BlockedDao.getInstance().updateDetail(talk);
    }

    public boolean verifyBlocked(final String idProfile) {
        return BlockedDao.getInstance().inCache(idProfile);
    }

    public void remove(final String uid) {
        BlockedDao.getInstance().delete(uid);
    }

}
