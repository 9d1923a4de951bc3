-- Schema of the lanvivio server. Flyway runs this with the lanvivio schema first on the
-- search_path, so unqualified names below land in lanvivio.

-- Needed before the first vector column; Main repeats the vector one after migrating.
CREATE EXTENSION IF NOT EXISTS vector WITH SCHEMA lanvivio;
-- digest() for the credentials fingerprints.
CREATE EXTENSION IF NOT EXISTS pgcrypto WITH SCHEMA lanvivio;

CREATE TYPE provider_type_enum AS ENUM (
    'OPENAI', 'VLLM', 'TEI', 'LLAMA_CPP', 'VOYAGE', 'COHERE', 'JINA',
    'LITELLM_PROXY', 'OPEN_ROUTER', 'OLLAMA', 'CUSTOM_OPENAI_COMPATIBLE');
CREATE TYPE modality_enum AS ENUM ('TEXT', 'IMAGE', 'AUDIO', 'VIDEO');
CREATE TYPE extension_type_enum AS ENUM ('JAVA_PROCESSOR');
CREATE TYPE extension_status_enum AS ENUM ('ACTIVE', 'INACTIVE', 'DISABLED');

-- True when the JSONPath matches the document; false for a NULL document, no match or an
-- invalid path.
CREATE FUNCTION jsonb_path_exists_safe(doc jsonb, path text) RETURNS boolean
    LANGUAGE plpgsql IMMUTABLE AS $$
BEGIN
    RETURN coalesce(jsonb_path_exists(doc, path::jsonpath, '{}', true), false);
EXCEPTION WHEN others THEN
    RETURN false;
END
$$;

-- Background jobs (status values: pending, running, succeeded, failed, canceled).
CREATE TABLE bg_job (
    id           bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    job_type     text        NOT NULL,
    payload      jsonb       NOT NULL,
    status       text        NOT NULL DEFAULT 'pending',
    priority     integer     NOT NULL DEFAULT 0,
    run_at       timestamptz NOT NULL DEFAULT now(),
    expires_at   timestamptz,
    attempts     integer     NOT NULL DEFAULT 0,
    max_attempts integer     NOT NULL,
    perma_fail   boolean     NOT NULL DEFAULT false,
    locked_by    text,
    locked_at    timestamptz,
    lock_token   uuid,
    heartbeat_at timestamptz,
    lease_until  timestamptz,
    last_error   text,
    created_at   timestamptz NOT NULL DEFAULT now(),
    updated_at   timestamptz NOT NULL DEFAULT now()
);
CREATE INDEX bg_job_pending_idx ON bg_job (priority DESC, run_at, id)
    WHERE status = 'pending' AND NOT perma_fail;

CREATE TABLE bg_job_attempt (
    id                  bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    job_id              bigint      NOT NULL REFERENCES bg_job (id) ON DELETE CASCADE,
    worker_id           text        NOT NULL,
    status_message      text,
    progress_current    bigint      NOT NULL DEFAULT 0,
    progress_total      bigint,
    progress_unit       text,
    progress_updated_at timestamptz,
    ok                  boolean,
    started_at          timestamptz NOT NULL DEFAULT now(),
    finished_at         timestamptz,
    error_message       text,
    error_stacktrace    text
);
CREATE INDEX bg_job_attempt_job_idx ON bg_job_attempt (job_id);

CREATE TABLE bg_job_reference (
    job_id        bigint NOT NULL REFERENCES bg_job (id) ON DELETE CASCADE,
    resource_type text   NOT NULL,
    resource_uuid uuid   NOT NULL,
    PRIMARY KEY (job_id, resource_type, resource_uuid)
);
CREATE INDEX bg_job_reference_resource_idx ON bg_job_reference (resource_type, resource_uuid);

CREATE TABLE "user" (
    user_id      uuid PRIMARY KEY,
    username     text UNIQUE,
    email        text NOT NULL UNIQUE,
    display_name text,
    created_at   timestamptz NOT NULL,
    updated_at   timestamptz NOT NULL
);

-- status: ACTIVE or INACTIVE.
CREATE TABLE api_key (
    api_key_id    uuid PRIMARY KEY,
    user_id       uuid        NOT NULL REFERENCES "user" (user_id) ON DELETE CASCADE,
    key_prefix    text        NOT NULL,
    key_hash      bytea       NOT NULL UNIQUE,
    status        text        NOT NULL,
    labels        jsonb,
    expires_at    timestamptz,
    last_used_at  timestamptz,
    created_at    timestamptz NOT NULL,
    updated_at    timestamptz NOT NULL,
    created_by_id uuid        NOT NULL,
    updated_by_id uuid        NOT NULL
);
CREATE INDEX api_key_user_idx ON api_key (user_id);

-- distribution_type: DENSE or SPARSE.
CREATE TABLE embedder (
    embedder_id             uuid PRIMARY KEY,
    display_name            text               NOT NULL,
    description             text,
    provider_type           provider_type_enum NOT NULL,
    endpoint_url            text               NOT NULL,
    api_path                text               NOT NULL,
    model_identifier        text               NOT NULL,
    dimensionality          integer            NOT NULL,
    distribution_type       text               NOT NULL,
    max_sequence_length     integer,
    supported_modalities    modality_enum[],
    credentials             jsonb,
    credentials_fingerprint text GENERATED ALWAYS AS
        (encode(digest(credentials::text, 'sha256'), 'hex')) STORED,
    labels                  jsonb,
    version                 text,
    monitoring_endpoint     text,
    owner_id                uuid               NOT NULL,
    created_at              timestamptz        NOT NULL,
    updated_at              timestamptz        NOT NULL,
    created_by_id           uuid               NOT NULL,
    updated_by_id           uuid               NOT NULL
);

CREATE TABLE reranker (
    reranker_id             uuid PRIMARY KEY,
    display_name            text               NOT NULL,
    description             text,
    provider_type           provider_type_enum NOT NULL,
    endpoint_url            text               NOT NULL,
    api_path                text               NOT NULL,
    model_identifier        text               NOT NULL,
    supported_modalities    modality_enum[],
    credentials             jsonb,
    credentials_fingerprint text GENERATED ALWAYS AS
        (encode(digest(credentials::text, 'sha256'), 'hex')) STORED,
    labels                  jsonb,
    version                 text,
    monitoring_endpoint     text,
    owner_id                uuid               NOT NULL,
    created_at              timestamptz        NOT NULL,
    updated_at              timestamptz        NOT NULL,
    created_by_id           uuid               NOT NULL,
    updated_by_id           uuid               NOT NULL,
    -- NULLS NOT DISTINCT: two rows without credentials count as the same connection.
    CONSTRAINT reranker_unique_connection UNIQUE NULLS NOT DISTINCT
        (owner_id, provider_type, endpoint_url, api_path, model_identifier, credentials_fingerprint)
);

CREATE TABLE llm (
    llm_id                  uuid PRIMARY KEY,
    display_name            text               NOT NULL,
    description             text,
    provider_type           provider_type_enum NOT NULL,
    endpoint_url            text               NOT NULL,
    api_path                text               NOT NULL,
    model_identifier        text               NOT NULL,
    supported_modalities    modality_enum[],
    credentials             jsonb,
    credentials_fingerprint text GENERATED ALWAYS AS
        (encode(digest(credentials::text, 'sha256'), 'hex')) STORED,
    capabilities            jsonb,
    default_sampling_params jsonb,
    max_context_length      integer,
    client_config           jsonb,
    labels                  jsonb,
    version                 text,
    monitoring_endpoint     text,
    owner_id                uuid               NOT NULL,
    created_at              timestamptz        NOT NULL,
    updated_at              timestamptz        NOT NULL,
    created_by_id           uuid               NOT NULL,
    updated_by_id           uuid               NOT NULL,
    CONSTRAINT llm_unique_connection UNIQUE NULLS NOT DISTINCT
        (owner_id, provider_type, endpoint_url, api_path, model_identifier, credentials_fingerprint)
);

CREATE TABLE extension (
    extension_id   uuid PRIMARY KEY,
    display_name   text                  NOT NULL,
    description    text,
    extension_type extension_type_enum   NOT NULL,
    filename       text                  NOT NULL,
    media_type     text                  NOT NULL,
    file_size      bigint                NOT NULL,
    file_hash      text                  NOT NULL,
    plugin_content bytea                 NOT NULL,
    status         extension_status_enum NOT NULL,
    owner_id       uuid                  NOT NULL,
    created_at     timestamptz           NOT NULL,
    updated_at     timestamptz           NOT NULL,
    created_by_id  uuid                  NOT NULL,
    updated_by_id  uuid                  NOT NULL,
    CONSTRAINT extension_owner_id_extension_type_display_name_key
        UNIQUE (owner_id, extension_type, display_name)
);

CREATE TABLE space (
    space_id                uuid PRIMARY KEY,
    owner_id                uuid        NOT NULL,
    name                    text        NOT NULL,
    labels                  jsonb,
    public_read             boolean     NOT NULL DEFAULT false,
    default_chunking_config jsonb,
    created_at              timestamptz NOT NULL,
    updated_at              timestamptz NOT NULL,
    created_by_id           uuid        NOT NULL,
    updated_by_id           uuid        NOT NULL
);
CREATE INDEX space_owner_idx ON space (owner_id);

-- An embedder still used by a space can't be deleted (foreign key violation).
CREATE TABLE space_embedder (
    space_id                 uuid             NOT NULL REFERENCES space (space_id) ON DELETE CASCADE,
    embedder_id              uuid             NOT NULL REFERENCES embedder (embedder_id),
    default_retrieval_weight double precision NOT NULL DEFAULT 1.0,
    created_at               timestamptz      NOT NULL,
    updated_at               timestamptz      NOT NULL,
    created_by_id            uuid             NOT NULL,
    updated_by_id            uuid             NOT NULL,
    PRIMARY KEY (space_id, embedder_id)
);
CREATE INDEX space_embedder_embedder_idx ON space_embedder (embedder_id);

-- Status columns hold PENDING, PROCESSING, COMPLETED or FAILED; the length and SHA-256 of the
-- content are computed here, never written.
CREATE TABLE memory (
    memory_id               uuid PRIMARY KEY,
    space_id                uuid        NOT NULL REFERENCES space (space_id) ON DELETE CASCADE,
    original_content        bytea,
    original_content_length bigint GENERATED ALWAYS AS (octet_length(original_content)) STORED,
    original_content_sha256 bytea GENERATED ALWAYS AS (sha256(original_content)) STORED,
    original_content_ref    text,
    content_type            text        NOT NULL,
    metadata                jsonb,
    chunking_config         jsonb,
    processing_status       text        NOT NULL DEFAULT 'PENDING',
    page_image_status       text        NOT NULL DEFAULT 'PENDING',
    page_image_count        integer     NOT NULL DEFAULT 0,
    created_at              timestamptz NOT NULL,
    updated_at              timestamptz NOT NULL,
    created_by_id           uuid        NOT NULL,
    updated_by_id           uuid        NOT NULL
);
CREATE INDEX memory_space_idx ON memory (space_id, created_at DESC, memory_id);

CREATE TABLE memory_chunk (
    chunk_id              uuid PRIMARY KEY,
    memory_id             uuid        NOT NULL REFERENCES memory (memory_id) ON DELETE CASCADE,
    chunk_sequence_number integer,
    chunk_text            text        NOT NULL,
    vector_status         text,
    start_offset          integer,
    end_offset            integer,
    -- [start_offset, end_offset), NULL unless both offsets are set.
    chunk_span            int4range GENERATED ALWAYS AS (
        CASE WHEN start_offset IS NOT NULL AND end_offset IS NOT NULL
             THEN int4range(start_offset, end_offset, '[)') END) STORED,
    metadata              jsonb,
    created_at            timestamptz NOT NULL,
    updated_at            timestamptz NOT NULL,
    created_by_id         uuid        NOT NULL,
    updated_by_id         uuid        NOT NULL
);
CREATE INDEX memory_chunk_memory_idx ON memory_chunk (memory_id, chunk_sequence_number);

CREATE TABLE memory_page_image (
    page_image_id        uuid PRIMARY KEY,
    memory_id            uuid        NOT NULL REFERENCES memory (memory_id) ON DELETE CASCADE,
    page_index           integer     NOT NULL,
    dpi                  integer     NOT NULL,
    content_type         text        NOT NULL,
    image_content        bytea       NOT NULL,
    image_content_length bigint GENERATED ALWAYS AS (octet_length(image_content)) STORED,
    image_content_sha256 bytea GENERATED ALWAYS AS (sha256(image_content)) STORED,
    created_at           timestamptz NOT NULL,
    updated_at           timestamptz NOT NULL,
    created_by_id        uuid        NOT NULL,
    updated_by_id        uuid        NOT NULL,
    UNIQUE (memory_id, page_index, dpi, content_type)
);

-- Pointer rows: one embedding of a chunk by one embedder within one space. Dense vectors are
-- stored at Main.EMBEDDING_DIMENSIONS (1536), sparse ones at Main.MAX_CHUNK_BYTES (524288);
-- HNSW needs a fixed dimension. Only inner product (<#>) is searched. Sparse vectors get no HNSW
-- index: it refuses rows with more than 1000 non-zero entries.
CREATE TABLE dense_chunk_pointer (
    pointer_id       uuid PRIMARY KEY,
    embedder_id      uuid         NOT NULL REFERENCES embedder (embedder_id),
    space_id         uuid         NOT NULL REFERENCES space (space_id) ON DELETE CASCADE,
    chunk_id         uuid         NOT NULL REFERENCES memory_chunk (chunk_id) ON DELETE CASCADE,
    embedding_vector vector(1536) NOT NULL,
    metadata         jsonb,
    created_at       timestamptz  NOT NULL,
    updated_at       timestamptz  NOT NULL,
    created_by_id    uuid         NOT NULL,
    updated_by_id    uuid         NOT NULL,
    UNIQUE (embedder_id, space_id, pointer_id)
);
CREATE INDEX dense_chunk_pointer_chunk_idx ON dense_chunk_pointer (chunk_id);
CREATE INDEX dense_chunk_pointer_hnsw_idx ON dense_chunk_pointer
    USING hnsw (embedding_vector vector_ip_ops);

CREATE TABLE sparse_chunk_pointer (
    pointer_id       uuid PRIMARY KEY,
    embedder_id      uuid              NOT NULL REFERENCES embedder (embedder_id),
    space_id         uuid              NOT NULL REFERENCES space (space_id) ON DELETE CASCADE,
    chunk_id         uuid              NOT NULL REFERENCES memory_chunk (chunk_id) ON DELETE CASCADE,
    embedding_vector sparsevec(524288) NOT NULL,
    metadata         jsonb,
    created_at       timestamptz       NOT NULL,
    updated_at       timestamptz       NOT NULL,
    created_by_id    uuid              NOT NULL,
    updated_by_id    uuid              NOT NULL,
    UNIQUE (embedder_id, space_id, pointer_id)
);
CREATE INDEX sparse_chunk_pointer_chunk_idx ON sparse_chunk_pointer (chunk_id);
