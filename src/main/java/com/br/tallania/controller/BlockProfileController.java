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
     * Queues the insert on a single background thread and returns at once, so inserts queued here
     * run one at a time in the order they were submitted.
     */
    public void addExecutor(final TalkChat e) {
        executor.execute(() -> BlockedDao.getInstance().insert(e));
    }

    /**
     * Inserts on the caller's thread, unlike addExecutor.
     */
    public void add(final TalkChat e) {
        BlockedDao.getInstance().insert(e);
    }

    public void update(final TalkChat e) {
        BlockedDao.getInstance().updateDetail(e);
    }

    public boolean verifyBlocked(final String uri) {
        return BlockedDao.getInstance().inCache(uri);
    }

    public void remove(final String uid) {
        BlockedDao.getInstance().delete(uid);
    }

}
