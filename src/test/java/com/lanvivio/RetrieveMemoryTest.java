package com.lanvivio;

import static com.lanvivio.GrpcTestServer.withApiKey;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvivio.auth.FipsInitializer;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.jobs.JobQueueStore;
import com.lanvivio.retrieval.candidates.DataSourceCandidateFinder;
import com.lanvivio.retrieval.embedding.DatabaseQueryEmbedder;
import com.lanvivio.retrieval.fusion.ResultMerger;
import com.lanvivio.retrieval.hits.PostgresVectorStore;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.DenseChunkPointers;
import com.lanvivio.store.ResourceRecord;
import com.lanvivio.tokens.EmbedderFactory;
import com.lanvivio.vector.DenseFloat32Vector;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.pebbletemplates.pebble.PebbleEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lanvivio.v1.Common;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import org.junit.jupiter.api.Test;

import standin.ProviderStandIn;

/** RetrieveMemory through MemoryServiceImpl wired as Main wires it, against the stand-in provider. */
class RetrieveMemoryTest {

  /**
   * Two embedders of native dimension 8 and 12 over vectors stored padded to 1536. Each search
   * finds only its own best chunk; the other embedder's score for it comes from scoreAll, which
   * gets the query vectors padded as the stored ones are.
   */
  @Test
  void fusionScoresEveryChunkWithEveryEmbedder() throws Exception {
    FipsInitializer.initialize();
    HttpServer provider = ProviderStandIn.start(0);
    try (HikariDataSource ds = TestDatabase.create()) {
      var queryEmbedder = new DatabaseQueryEmbedder(new DatabaseQueryEmbedder.Dependencies(
          ds, new EmbedderFactory(ds, new UnsupportedDimensionCache())));
      var memories = new MemoryServiceImpl(new MemoryServiceImpl.ServiceContext(
          ds, new PebbleEngine.Builder().build(), null, new JobQueueStore(ds, new SimpleMeterRegistry()),
          new DataSourceCandidateFinder(ds),
          queryEmbedder, new PostgresVectorStore(ds), new ResultMerger(), null, null,
          new MemoryServiceImpl.PageRange(1536, 524288)));
      try (GrpcTestServer server = GrpcTestServer.start(ds, memories)) {
        UserOuterClass.InitializeSystemResponse root = UserServiceGrpc.newBlockingStub(server.channel())
            .initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance());
        String key = root.getRootApiKey();
        String endpoint = "http://127.0.0.1:" + provider.getAddress().getPort() + "/tei";
        var space = SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("notes");
        List<UUID> embedders = new ArrayList<>();
        for (int dims : new int[] {8, 12}) {
          EmbedderOuterClass.Embedder embedder = withApiKey(EmbedderServiceGrpc.newBlockingStub(server.channel()), key)
              .createEmbedder(EmbedderOuterClass.CreateEmbedderRequest.newBuilder()
                  .setDisplayName("tei-" + dims).setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI)
                  .setEndpointUrl(endpoint).setModelIdentifier("tei-model").setDimensionality(dims)
                  .setDistributionType(EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE).build());
          embedders.add(IdGenerator.fromBytes(embedder.getEmbedderId()).value());
          space.addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
              .setEmbedderId(embedder.getEmbedderId()).setDefaultRetrievalWeight(1.0));
        }
        SpaceOuterClass.Space created =
            withApiKey(SpaceServiceGrpc.newBlockingStub(server.channel()), key).createSpace(space.build());
        UUID spaceId = IdGenerator.fromBytes(created.getSpaceId()).value();
        UUID owner = IdGenerator.fromBytes(root.getUserId()).value();

        // Chunk X lies on the first embedder's query and Y on the second's, each scaled down for
        // the other embedder.
        float[] q1 = queryEmbedder.embedQuery(embedders.get(0), "red fox").getValue().toArray();
        float[] q2 = queryEmbedder.embedQuery(embedders.get(1), "red fox").getValue().toArray();
        UUID memory = UUID.randomUUID();
        UUID chunkX = UUID.randomUUID();
        UUID chunkY = UUID.randomUUID();
        AuditInfo audit = new AuditInfo(Instant.now(), Instant.now(), owner, owner);
        try (Connection conn = ds.getConnection()) {
          sql(conn, "INSERT INTO memory (memory_id, space_id, content_type, processing_status, created_at,"
              + " updated_at, created_by_id, updated_by_id) VALUES (?, ?, 'text/plain', 'COMPLETED', now(),"
              + " now(), ?, ?)", memory, spaceId, owner, owner);
          for (UUID chunk : List.of(chunkX, chunkY)) {
            sql(conn, "INSERT INTO memory_chunk (chunk_id, memory_id, chunk_sequence_number, chunk_text,"
                + " vector_status, created_at, updated_at, created_by_id, updated_by_id)"
                + " VALUES (?, ?, 0, 'red fox', 'COMPLETED', now(), now(), ?, ?)", chunk, memory, owner, owner);
          }
          DenseChunkPointers.insertAll(conn,
              pointer(embedders.get(0), spaceId, chunkX, q1, 1f, audit),
              pointer(embedders.get(0), spaceId, chunkY, q1, 0.2f, audit),
              pointer(embedders.get(1), spaceId, chunkX, q2, 0.6f, audit),
              pointer(embedders.get(1), spaceId, chunkY, q2, 1f, audit)).value();
        }

        var events = withApiKey(MemoryServiceGrpc.newBlockingStub(server.channel()), key)
            .retrieveMemory(MemoryOuterClass.RetrieveMemoryRequest.newBuilder()
                .setMessage("red fox").setRequestedSize(1)
                .addSpaceIds(MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.newBuilder()
                    .setSpaceId(created.getSpaceId()))
                .build());
        List<MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference> chunks = new ArrayList<>();
        events.forEachRemaining(e -> {
          if (e.hasRetrievedItem() && e.getRetrievedItem().hasChunk()) {
            chunks.add(e.getRetrievedItem().getChunk());
          }
        });

        // X: -(|q1|^2 + 0.6 |q2|^2); Y: -(0.2 |q1|^2 + |q2|^2). Both norms are 1 or near it.
        double s1 = dot(q1, q1);
        double s2 = dot(q2, q2);
        assertEquals(1, chunks.size());
        assertEquals(chunkX, IdGenerator.fromBytes(chunks.getFirst().getChunk().getChunkId()).value());
        assertEquals(-(s1 + 0.6 * s2), chunks.getFirst().getRelevanceScore(), 1e-4);
      }
    } finally {
      provider.stop(0);
    }
  }

  private static ResourceRecord pointer(UUID embedder, UUID space, UUID chunk, float[] q, float scale, AuditInfo audit) {
    float[] v = q.clone();
    for (int i = 0; i < v.length; i++) {
      v[i] *= scale;
    }
    return new ResourceRecord(UUID.randomUUID(), embedder, space, chunk,
        new DenseFloat32Vector(v).truncate(1536), null, audit);
  }

  private static double dot(float[] a, float[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; i++) {
      sum += (double) a[i] * b[i];
    }
    return sum;
  }

  private static void sql(Connection conn, String sql, Object... args) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) {
        ps.setObject(i + 1, args[i]);
      }
      ps.executeUpdate();
    }
  }
}
