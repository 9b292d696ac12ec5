-- Stand-in for the Supabase platform's own database part (roles, auth schema, realtime publication), for local runs and tests only; the project's schema is supabase/schema.sql.

-- Roles are cluster-wide: several test databases share one cluster.
do $$
begin
  if not exists (select 1 from pg_roles where rolname = 'anon') then
    create role anon nologin;
  end if;
  if not exists (select 1 from pg_roles where rolname = 'authenticated') then
    create role authenticated nologin;
  end if;
  if not exists (select 1 from pg_roles where rolname = 'service_role') then
    create role service_role nologin bypassrls;
  end if;
end
$$;

-- Supabase runs in UTC; timestamptz values then come out as "...+00:00".
do $$
begin
  execute format('alter database %I set timezone to %L', current_database(), 'UTC');
end
$$;
set timezone to 'UTC';

grant usage on schema public to anon, authenticated, service_role;

create extension if not exists pgcrypto;

create schema if not exists auth;

create table auth.users (
  id uuid primary key default gen_random_uuid(),
  email text unique not null,
  encrypted_password text not null,
  raw_user_meta_data jsonb not null default '{}',
  created_at timestamptz not null default now()
);

create table auth.sessions (
  access_token text primary key,
  refresh_token text unique not null,
  user_id uuid not null references auth.users on delete cascade,
  expires_at timestamptz not null
);

-- The server runs each request in a transaction after
-- `set local role authenticated` and `select set_config('request.jwt.claim.sub', <uid>, true)`.
create or replace function auth.uid() returns uuid
language sql stable
as $$ select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid $$;

grant usage on schema auth to anon, authenticated, service_role;
grant execute on function auth.uid() to anon, authenticated, service_role;

create publication supabase_realtime;

alter default privileges in schema public grant all on tables to anon, authenticated, service_role;
alter default privileges in schema public grant all on sequences to anon, authenticated, service_role;
alter default privileges in schema public grant all on functions to anon, authenticated, service_role;
